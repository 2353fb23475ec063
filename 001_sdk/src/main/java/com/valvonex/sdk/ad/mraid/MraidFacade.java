/*
 * Connects an MRAID ad's script in a WebView with the host app in both directions. Outward,
 * Java-side ad events are turned into calls on the page's valvonex.sdk object and posted to the
 * main thread. Inward, the @JavascriptInterface methods are called by the script: they forward ad
 * actions to the MraidAdRenderer, report device and layout data as JSON strings in dips, and block
 * the calling thread while the user answers a dialog or a helper activity. The context, renderer
 * and web view are shared under one lock and can be cleared by destroy(). A calendar save through
 * startActivity() must come before updateContentResolver(), and a granted requestUserPermission()
 * must come before each storePicture().
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valvonex.sdk.MraidHelperActivity;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.model.MraidPosition;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationManager;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidFacade {
    private static final String LOG_TAG = "MraidFacade";
    private final String requestId;
    /**
     * Guards context, adRenderer and webView, which the bridge thread, the stack listener and the
     * main-thread runnable in destroy() all read or write.
     */
    private final Object lock = new Object();
    private WebView webView;
    private Context context;
    /**
     * The constructor's context, restored whenever the helper activity is popped off the stack.
     */
    private Context originalContext;
    /**
     * Pixels per dip, read once in the constructor; with 2.0, a 300 px value is reported to the
     * script as 150 dip.
     */
    private float displayDensity = 1;
    private MraidAdRenderer adRenderer;
    // The content row that the user last saved through startActivity(), the one row that
    // updateContentResolver() may change
    private String savedContentUri = null;
    /**
     * Kept as the decimal string of the row's _id, because updateContentResolver() compares it
     * against text and binds it as a selection argument.
     */
    private String savedContentId = null;
    // Set by the user's answer to requestUserPermission() and used up by storePicture()
    private final AtomicBoolean userPermissionGranted = new AtomicBoolean(false);

    /**
     * While the helper activity is on top, context points at it, so getters, dialogs and further
     * activities use that activity; a pop returns to the original context. The listener is
     * registered in the constructor and removed in destroy().
     */
    private MraidEventListener mraidEventListener =  new MraidEventListener() {
        @Override
        public void onActivityStackPush(Activity activity) {
            synchronized (lock) {
                context = activity;
            }
        }

        @Override
        public void onActivityStackPop(Activity activity) {
            synchronized (lock) {
                context = originalContext;
            }
        }
    };

    /**
     * The listener is registered under requestId, so only events for this request switch this
     * facade's context.
     */
    public MraidFacade(Context context, String requestId, WebView webView, AdType adType, MraidAdRenderer adRenderer) {
        this.context = context;
        this.originalContext = context;
        this.webView = webView;
        this.adRenderer = adRenderer;
        this.requestId = requestId;

        displayDensity = context.getResources().getDisplayMetrics().density;

        MraidEventManager.addListener(requestId, mraidEventListener);
    }

    /**
     * Passes the ad type name and a script object of the platform's RelativeLayout rule constants,
     * the same kind of integer values that resizeAd() later receives as hLayout and vLayout.
     */
    public void init(AdType adType) {
        String layoutRules = String.format(Locale.US, "{CENTER_IN_PARENT: %d, CENTER_HORIZONTAL: %d, CENTER_VERTICAL: %d, ALIGN_PARENT_LEFT: %d, ALIGN_PARENT_TOP: %d, ALIGN_PARENT_RIGHT: %d, ALIGN_PARENT_BOTTOM: %d}",
                RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.ALIGN_PARENT_BOTTOM);
        final String cmd = String.format("init(\"%s\", %s)", adType.name(), layoutRules);

        run(cmd);
    }

    /**
     * Each event method below only queues a call, which runs later on the main thread and does
     * nothing if the web view is null or the script has not yet defined valvonex.sdk.
     */
    public void onAdCollapsed() {
        run("onAdCollapsed()");
    }

    public void onAdDismissed() {
        run("onAdDismissed()");
    }

    /**
     * Targets the web view held at the moment of the call; the overload below lets a caller target
     * some other web view.
     */
    public void onAdExpanded() {
        onAdExpanded(webView);
    }

    public void onAdExpanded(WebView runWebView) {
        run(runWebView, "onAdExpanded()");
    }

    public void onAdFailedToExpand(String reason) {
        run("onAdFailedToExpand(\"" + reason + "\")");
    }

    public void onAdResized() {
        run("onAdResized()");
    }

    public void onAdSizeChangedDueToDeviceRotation() {
        run("onAdSizeChangedDueToDeviceRotation()");
    }

    public void onExposureUpdated(int visibleX, int visibleY, int visibleWidth, int visibleHeight) {
        // All four values go from px to dip, so at density 2.0 a visible area of 0, 0, 720, 100 px
        // is sent as onExposureUpdated(0, 0, 360, 50).
        final String cmd = String.format(Locale.US, "onExposureUpdated(%d, %d, %d, %d)", pxToDip(visibleX), pxToDip(visibleY),
                pxToDip(visibleWidth), pxToDip(visibleHeight));
        run(cmd);
    }

    public void onVolumeChanged(Float volumePercent) {
        // The Float is concatenated as is, so 0.5 is sent as onVolumeChanged(0.5) and null as
        // onVolumeChanged(null).
        run("onVolumeChanged(" + volumePercent + ")");
    }

    public void onHostReady(int defaultX, int defaultY, int defaultWidth, int defaultHeight) {
        onHostReady(webView, defaultX, defaultY, defaultWidth, defaultHeight);
    }

    public void onHostReady(WebView runWebView, int defaultX, int defaultY, int defaultWidth, int defaultHeight) {
        // The default rectangle is in px and is sent as a dip JSON object built by
        // formatPosition().
        final String cmd = String.format("onHostReady(%s)", formatPosition(defaultX, defaultY, defaultWidth, defaultHeight));
        run(runWebView, cmd);
    }

    private void run(final String cmd) {
        // Reads the webView field now, not when the posted runnable runs, so calls already queued
        // keep the view they were given.
        run(webView, cmd);
    }

    private void run(final WebView runWebView, final String cmd) {
        // WebView methods must run on the main thread, so every script call is posted to the main
        // looper, whichever thread made the call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runWebView == null) {
                    return;
                }

                // The typeof guard means that a call arriving before the script has set up
                // valvonex.sdk is dropped instead of raising a script error.
                String js = String.format("if (typeof valvonex.sdk !== 'undefined') { valvonex.sdk.%s; }", cmd);
                Util.runJs(runWebView, js);
            }
        });
    }

    @JavascriptInterface
    public String getAdid() {
        return DeviceInfo.getAdid();
    }

    @JavascriptInterface
    public String getAppId() {
        synchronized (lock) {
            // An empty string is returned once destroy() has cleared the context.
            return context == null ? "" : context.getPackageName();
        }
    }

    @JavascriptInterface
    public String getCurrentPosition() {
        // The zero rectangle is what the script gets after destroy(), or when there is no
        // renderer.
        MraidPosition adPosition = new MraidPosition(0, 0, 0, 0);

        synchronized (lock) {
            if (context != null && adRenderer != null) {
                adPosition = adRenderer.getAdPosition();
            }

            // The renderer's rectangle is in px; formatPosition() turns it into dips for the
            // script.
            return formatPosition(adPosition.getX(), adPosition.getY(), adPosition.getWidth(), adPosition.getHeight());
        }
    }

    @JavascriptInterface
    public void collapseExpandedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.collapseExpandedAd();
            }
        }
    }

    @JavascriptInterface
    public void collapseResizedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.collapseResizedAd();
            }
        }
    }

    @JavascriptInterface
    public String getCoppa() {
        // Returned as a string rather than a boolean, as "true" or "false".
        return Config.getCoppaApplies() ? "true" : "false";
    }

    @JavascriptInterface
    public String startActivity(String action, String data, String extras) {
        Vlog.v(LOG_TAG, "Staring activity with action=" + action + ", data=" + data + ", extras=" + extras);

        final Context myContext = context;
        if (myContext == null) {
            Vlog.i(LOG_TAG, "Cannot start activity because context is null");
            return null;
        }

        try {
            // Tag the most recent element so we can find out if the activity (ie calendar event)
            // was saved
            Long lastId = null;
            // The data string must be a content URI that the app may query; a parse or permission
            // failure lands in the catch and returns null.
            Cursor cursor = myContext.getContentResolver().query(Uri.parse(data), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    // Without an _id column, getColumnIndex gives -1 and getLong throws, which
                    // also ends in the catch.
                    lastId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }
            // Listen for the activity to finish before it starts, so that its finish can't be missed
            final AtomicBoolean activityFinished = new AtomicBoolean(false);
            MraidEventManager.addListener(requestId, new MraidEventListener() {
                @Override
                public void onHelperActivityFinished() {
                    // Setting and notifying under the same monitor that the waiting thread holds
                    // means the finish can't happen between its check and its wait.
                    synchronized (activityFinished) {
                        activityFinished.set(true);
                        activityFinished.notifyAll();
                    }
                }
            });

            // Call the activity
            Intent intent = new Intent(myContext, MraidHelperActivity.class);
            intent.putExtra("requestId", requestId);
            intent.putExtra("action", action);
            intent.putExtra("data", data);
            intent.putExtra("extras", extras);
            // Starts from the current context, which is the helper activity if one is already on
            // top.
            myContext.startActivity(intent);

            // Wait for activity to finish
            synchronized (activityFinished) {
                // The loop guards against spurious wakeups; an interrupt is only logged and the
                // wait goes on, so only the finish event ends it.
                while (!activityFinished.get()) {
                    try {
                        activityFinished.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Check to see if activity was saved
            Long newId = null;
            cursor = myContext.getContentResolver().query(Uri.parse(data), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    newId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }
            // An empty table gives null both times, and an unchanged last row gives the same id,
            // so in both cases nothing counts as saved.
            if (newId == null || newId.equals(lastId)) {
                // No event was created / updated
                return null;
            }

            // Overwritten by each later successful save, so only the most recently saved row can
            // be updated.
            savedContentUri = data;
            savedContentId = newId.toString();
            return newId.toString();
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception starting activity: " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Update the Android Content Provider (ie calendar) row that the user saved through startActivity()
     *
     * @param uri The location of the content to update
     * @param whereStr String where, "_id=" and the id that startActivity() returned
     * @param contentValuesStr string of content values. For example, {"_id":{"type":"Long","value":68},"dtstart":{"type":"Long","value":1472783100760},"dtend":{"type":"Long","value":1472786700760}}
     */
    @JavascriptInterface
    public boolean updateContentResolver(String uri, String whereStr, String contentValuesStr) {
        Vlog.v(LOG_TAG, "Updating content resolver with uri=" + uri + ", where=" + whereStr + ", contentValues=" + contentValuesStr);

        try {
            // Populate ContentValues
            ContentValues cv = new ContentValues();
            JSONObject contentValuesJsonObject = new JSONObject(contentValuesStr);
            Iterator<String> iterator = contentValuesJsonObject.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                // A value that is not a JSON object gives null here and its key is skipped.
                JSONObject jsonObject = contentValuesJsonObject.optJSONObject(key);
                if (jsonObject != null) {
                    if ("Boolean".equals(jsonObject.opt("type"))) {
                        cv.put(key, jsonObject.optBoolean("value"));
                    } else if ("Integer".equals(jsonObject.opt("type"))) {
                        cv.put(key, jsonObject.optInt("value"));
                    } else if ("Long".equals(jsonObject.opt("type"))) {
                        cv.put(key, jsonObject.optLong("value"));
                    } else if ("Float".equals(jsonObject.opt("type"))||"Double".equals(jsonObject.opt("type"))) {
                        cv.put(key,jsonObject.optDouble("value"));
                    } else if ("String".equals(jsonObject.opt("type"))) {
                        cv.put(key, jsonObject.optString("value"));
                    } else {
                        // An unknown or missing type stores the value's text, or null when there
                        // is no value.
                        Object value = jsonObject.opt("value");
                        cv.put(key, value != null ? value.toString() : null);
                    }
                }
            }

            // Update content resolver
            final Context myContext = context;
            if (myContext == null) {
                return false;
            }

            // Only the row that the user saved is changed, and its id goes in as a parameter
            if (savedContentUri == null || !savedContentUri.equals(uri) || !("_id=" + savedContentId).equals(whereStr)) {
                Vlog.w(LOG_TAG, "Cannot update content that the user did not save through this ad: uri=" + uri + ", where=" + whereStr);
                return false;
            }
            // The id is bound as a selection argument from the remembered value rather than taken
            // from whereStr. Only JSONException is caught here, so other exceptions from the
            // update reach the caller.
            myContext.getApplicationContext().getContentResolver().update(Uri.parse(uri), cv, "_id=?", new String[] {savedContentId});

            // To get what the content resolver actually saved, you could loop through by rowId (_id).
            // However, since we don't know what is being updated we will just assume it was successful

            return true;
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Reached only when the JSON could not be parsed.
        return false;
    }

    @JavascriptInterface
    public void dismissAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.dismissAd();
            }
        }
    }

    @JavascriptInterface
    public void dismissExpandedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.dismissExpandedAd();
            }
        }
    }

    @JavascriptInterface
    public void expandAd(final String url, final int width, final int height, final boolean useCustomClose,
                         final boolean allowOrientationChange, final String forceOrientation) {
        synchronized (lock) {
            if (adRenderer != null) {
                // Width and height come in as dips and go to the renderer as px; at density 3.0, a
                // 320 x 480 request becomes 960 x 1440. The url and orientation values are passed
                // on unchanged.
                adRenderer.expandAd(url, dipToPx(width), dipToPx(height), useCustomClose, allowOrientationChange,
                        forceOrientation);
            }
        }
    }

    @JavascriptInterface
    public void failAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.failAd();
            }
        }
    }

    @JavascriptInterface
    public boolean getLimitAdTracking() {
        return DeviceInfo.getIsLimitAdTrackingEnabled();
    }

    @JavascriptInterface
    public String getLocation() {
        Location location = null;

        synchronized (lock) {
            if (context != null) {
                // Only the last location LocationManager holds is read; no new fix is requested.
                location = LocationManager.getLastLocation(context);
            }
        }

        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            float accuracy = location.getAccuracy();
            long time = location.getTime();

            // Locale.US keeps a decimal point in the numbers, and %f gives six decimals, for
            // example {"lat":52.520000,"lon":13.405000,"accuracy":20.000000,"time":...}.
            return String.format(Locale.US, "{\"lat\":%f,\"lon\":%f,\"accuracy\":%f,\"time\":%d}", lat, lon, accuracy, time);
        }

        Vlog.v(LOG_TAG, "Cannot get location because it has not been retrieved");

        // The script gets null when there is no context or no location yet.
        return null;
    }

    @JavascriptInterface
    public boolean hasRecentUserInteraction() {
        synchronized (lock) {
            if (adRenderer != null) {
                return adRenderer.hasRecentUserInteraction();
            }

            // After destroy(), every ad counts as having no recent interaction.
            return false;
        }
    }


    @JavascriptInterface
    public void openUrl(final String url) {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.openUrl(url);
            }
        }
    }

    @JavascriptInterface
    public void setOrientationRules(boolean allowOrientationChange, String forceOrientation) {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.setOrientationRules(allowOrientationChange, forceOrientation);
            }
        }
    }

    /**
     * The JavaScript Bridge feature is used to implement the mraid.resize() call
     *
     * @param x       The new top-left x-position of the ad
     * @param y       The new top-left y-position of the ad
     * @param width   The new width of the ad
     * @param height  The new height of the ad
     * @param hLayout The horizontal position rule
     * @param vLayout The vertical position rule
     */
    @JavascriptInterface
    public void resizeAd(final int x, final int y, final int width, final int height, final int hLayout, final int vLayout) {
        synchronized (lock) {
            if (adRenderer != null) {
                // Position and size go from dip to px; hLayout and vLayout are passed through
                // unchanged as the layout rule integers.
                adRenderer.resizeAd(dipToPx(x), dipToPx(y), dipToPx(width), dipToPx(height), hLayout, vLayout);
            }
        }
    }

    @JavascriptInterface
    public String getScreenSize() {
        synchronized (lock) {
            if (context == null) {
                // A zero size is what the script sees once destroy() has run.
                return formatSize(0, 0);
            }

            // The screen's px size is reported in dips, so 1080 x 1920 at density 3.0 becomes
            // {"width": 360, "height": 640}.
            return formatSize(Util.getScreenWidthPx(context), Util.getScreenHeightPx(context));
        }
    }

    @JavascriptInterface
    public String getMaxSize() {
        synchronized (lock) {
            if (context == null) {
                return formatSize(0, 0);
            }

            // The largest area is the current activity's content view, which follows the context
            // swap while the helper activity is on top.
            ViewGroup activityContent = Util.getActivityContent(context);

            if (activityContent == null) {
                return formatSize(0, 0);
            }

            // A view that has not been laid out yet reports 0 x 0.
            return formatSize(activityContent.getWidth(), activityContent.getHeight());
        }
    }

    @JavascriptInterface
    public String getSdkVersion() {
        return ValvonexSdk.VERSION;
    }

    @JavascriptInterface
    public boolean isAutoRotateEnabled() {
        synchronized (lock) {
            if (context == null) {
                return false;
            }

            // The system setting is 1 when auto-rotate is on; a missing setting defaults to 0,
            // which gives false.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        }
    }

    @JavascriptInterface
    public boolean requestUserPermission(final String title, final String message) {
        final AtomicBoolean hasResponse = new AtomicBoolean(false);
        final AtomicBoolean response = new AtomicBoolean(false);
        final Context myContext = context;

        if (myContext == null) {
            return false;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(myContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Each dialog callback sets the answer before notifying, under the
                            // same monitor as the waiting loop, so the waiter never wakes up to a
                            // stale answer.
                            synchronized (hasResponse) {
                                hasResponse.set(true);
                                response.set(true);
                                hasResponse.notifyAll();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (hasResponse) {
                                hasResponse.set(true);
                                response.set(false);
                                hasResponse.notifyAll();
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling the dialog, for example with the back key, counts as No.
                        public void onCancel(DialogInterface dialog) {
                            synchronized (hasResponse) {
                                hasResponse.set(true);
                                response.set(false);
                                hasResponse.notifyAll();
                            }
                        }
                    })
                    .show();
            }
        });

        synchronized (hasResponse) {
            // Interrupts are logged and ignored, so only a dialog answer ends the wait.
            while (!hasResponse.get()) {
                try {
                    hasResponse.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The latest answer replaces any earlier one, so a No also withdraws an unused Yes.
            userPermissionGranted.set(response.get());
            return response.get();
        }
    }

    @JavascriptInterface
    public boolean storePicture(String uri) {
        final Context myContext = context;
        if (myContext == null) {
            return false;
        }

        // Only a picture that the user has just allowed to be saved is saved
        if (!userPermissionGranted.getAndSet(false)) {
            Vlog.i(LOG_TAG, "Cannot save image to gallery because the user has not allowed it");
            return false;
        }

        try {
            Bitmap bitmap = null;
            // contains() matches the scheme anywhere in the string, so such a uri is always
            // downloaded and decoded from the network.
            if ((uri.contains("http://")) || (uri.contains("https://"))) {
                try (InputStream inputStream = new URL(uri).openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            } else if (new File(uri.replace("file://", "")).getCanonicalPath().startsWith(
                    new File(myContext.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                Vlog.i(LOG_TAG, "Cannot save the app's private file " + uri + " to gallery");
                return false;
            } else if (uri.contains("file://")){
                bitmap = MediaStore.Images.Media.getBitmap(myContext.getContentResolver(), Uri.fromFile(new File(uri.replace("file://",""))));
            } else {
                // A uri with no scheme is treated as a plain file path.
                bitmap = MediaStore.Images.Media.getBitmap(myContext.getContentResolver(), Uri.fromFile(new File(uri)));
            }

            // The image is stored with an empty title and description, and the returned location
            // is not used.
            MediaStore.Images.Media.insertImage(myContext.getContentResolver(), bitmap, "", "");

            return true;
        } catch (Exception e) {
            Vlog.i(LOG_TAG, "Unable to save image to gallery: " + e.toString());
            return false;
        }
    }

    @JavascriptInterface
    public boolean supports(String feature) {
        final Context myContext = context;

        switch (feature) {
            case "sms":
                return (myContext == null ? false : DeviceInfo.supportsSendSms(myContext));
            case "tel":
                return (myContext == null ? false : DeviceInfo.supportsCallPhone(myContext));
            case "calendar":
                return (myContext == null ? false : DeviceInfo.supportsReadAndWriteCalendar(myContext));
            case "storePicture":
                return (myContext == null ? false : DeviceInfo.supportsWriteExternalStorage(myContext));
            case "inlineVideo":
                return true;
            case "vpaid":
                return false;
            case "location":
                return false;
            default:
                return false;
        }
    }

    /**
     * Apply the web view to the given MraidFacade.
     *
     * @param webView The web view to apply to the given MraidFacade
     */
    public void setWebView(WebView webView) {
        // Only later run() calls use the new view; calls already queued keep the old one.
        synchronized (lock) {
            this.webView = webView;
        }
    }

    /**
     * The clearing runs on the main thread, after any script calls already posted there.
     * Afterwards the getters return empty or zero defaults, renderer calls do nothing, and stack
     * events no longer change the context.
     */
    public void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    MraidEventManager.removeListener(requestId, mraidEventListener);
                    mraidEventListener = null;

                    context = null;
                    originalContext = null;

                    webView = null;
                    adRenderer = null;
                }
            }
        });
    }

    private int pxToDip(int px) {
        // Rounds to the nearest dip; at density 1.5, 101 px is 67.33 and becomes 67.
        return Math.round(((float) px) / displayDensity);
    }

    private int dipToPx(int dip) {
        // Rounds to the nearest px; at density 2.625, 50 dip is 131.25 and becomes 131.
        return Math.round(((float) dip) * displayDensity);
    }

    private String formatPosition(int x, int y, int width, int height) {
        // Inputs are px and the JSON holds dips, for example {"x": 0, "y": 0, "width": 360,
        // "height": 50} for a 720 x 100 px ad at density 2.0.
        return String.format(Locale.US, "{\"x\": %d, \"y\": %d, \"width\": %d, \"height\": %d}", pxToDip(x), pxToDip(y),
                pxToDip(width), pxToDip(height));
    }

    private String formatSize(int width, int height) {
        // Like formatPosition(), but with only width and height, each converted from px to dip.
        return String.format(Locale.US, "{\"width\": %d, \"height\": %d}", pxToDip(width), pxToDip(height));
    }
}
