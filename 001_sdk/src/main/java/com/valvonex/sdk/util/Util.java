package com.valvonex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvonex.sdk.model.Platform;
import com.valvonex.sdk.task.UiTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Static helpers shared across the SDK; no instance state, and only LOG_TAG is stored.
 */
public class Util {
    private static final String LOG_TAG = "Util";

    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dip gives 27.5, which becomes 28 px.
     */
    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dip * density);
    }

    /**
     * Unrounded inverse of dipToPx; at density 2.75, 28 px gives about 10.18 dip.
     */
    public static float pxToDip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }
    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The view must already have LayoutParams; they are edited in place and then set again so a
     * relayout is requested.
     */
    public static void setViewDimensions(View view, int widthPx, int heightPx) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.width = widthPx;
        p.height = heightPx;
        view.setLayoutParams(p);
    }

    /**
     * destroy() comes last because a WebView must not be used after it is destroyed.
     */
    public static void cleanupWebView(WebView view) {
        view.clearHistory();
        view.clearCache(true);
        view.onPause();
        view.removeAllViews();
        view.destroyDrawingCache();
        view.destroy();
    }

    /**
     * Every line, the last included, gets a trailing "\n", so original line endings are
     * normalized. Returns null on any failure.
     */
    public static String readAsset(Context context, String filename) {
        try {
            StringBuilder buffer = new StringBuilder();
            AssetManager assets = context.getAssets();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(filename)))) {
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
            }
            return buffer.toString();
        } catch(Exception e) {
            Vlog.w(LOG_TAG, "Exception reading asset: " + e.toString());
            return null;
        }
    }

    public static ViewGroup getActivityContent(Context context) {

        if (null == context || !(context instanceof Activity)) {
            return null;
        }

        // Null is returned both for a non-Activity context and for a content view that is not a
        // ViewGroup.
        View androidContent = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        if (null == androidContent || !(androidContent instanceof ViewGroup)) {
            return null;
        }

        return (ViewGroup) androidContent;
    }

    /**
     * Maps the view's drawing rect into viewGroup coordinates. The view must be a descendant of
     * viewGroup, or the offset call throws.
     */
    public static Rect getOffsets(ViewGroup viewGroup, View view) throws Exception {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        viewGroup.offsetDescendantRectToMyCoords(view, rect);

        return rect;
    }

    public static boolean isCleartextTrafficPermitted() {
        boolean permitted = true;
        // Before API 23 there is no NetworkSecurityPolicy, so cleartext is treated as permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = NetworkSecurityPolicy.getInstance()
                    .isCleartextTrafficPermitted();
        }
        return permitted;
    }


    public static boolean objectEquals(Object a, Object b) {
        // Null-safe: two nulls are equal, and a lone null is never equal to anything.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Obfuscate user engagement string in base64 encoding
     *
     * @return String
     */
    public static String obfuscateUserEngagementData(String clearText) {
        // Base64.DEFAULT wraps lines with newlines. A null clearText throws inside the try, so
        // null is returned.
        String encodedData;
        try {
            encodedData = Base64.encodeToString(clearText.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            encodedData = null;
            Vlog.w(LOG_TAG, "Error encrypting UE string");
        }
        return encodedData;
    }

    /**
     * Obfuscate PII in base64 encoding
     *
     * @return String
     */
    public static String obfuscatePiiData(String clearText) {
        String encodedData;
        try {
            encodedData = Base64.encodeToString(clearText.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            encodedData = null;
            Vlog.w(LOG_TAG, "Error encrypting string");
        }
        return encodedData;
    }

    /**
     * Maximize the dimensions of a view, given its aspect ratio. The view in question needs to have
     * LayoutParams (and it must not be LayoutParams.WRAP_CONTENT in either dimension).
     *
     * @param context The context, to be used to find the device screen width and height
     * @param view The view to maximize
     */
    public static void maximizeAdViewDimensions(Context context, View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (null == layoutParams) { return; }

        // Need to compare aspect ratios with landscape or portrait, as opposed to absolute dimensions
        int screenWidth = getScreenWidthPx(context);
        int screenHeight = getScreenHeightPx(context);
        float screenAspectRatio = (float)screenWidth / (float)screenHeight;

        int width = layoutParams.width;
        int height = layoutParams.height;

        // Example: on a 1080x1920 screen (0.5625), a 320x50 ad (6.4) is wider, so it becomes 1080
        // x round(1080/6.4) = 169.
        float aspectRatio = (float)width / (float)height;

        if (aspectRatio > screenAspectRatio) {
            // The ad is relatively wider than the screen, so we need to adjust the view so that the
            // width is now the screen width, and the height is fit according to the aspect ratio.
            layoutParams.width = screenWidth;
            layoutParams.height = Math.round(layoutParams.width / aspectRatio);
        } else {
            // The ad is relatively taller than the screen, so we need to adjust the view so that the
            // height is now the screen height, and the width is fit according to the aspect ratio.
            layoutParams.height = screenHeight;
            layoutParams.width = Math.round(layoutParams.height * aspectRatio);
        }
    }

    public static void runJs(final WebView webView, final String js) {
        runJs(webView, js, null);
    }

    public static void runJs(final WebView webView, final String js, final Long timeout) {
        if (null == webView) { return; }

        // A null or non-positive timeout selects fire-and-forget. Otherwise the caller waits on
        // the task.
        final boolean async = (null == timeout || timeout <= 0);

        UiTask jsTask = new UiTask<Void>("Util_runJs_async") {
            @Override
            protected Void run() {
                // evaluateJavascript exists only from API 19 and is used only when async. The
                // waiting path always uses loadUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && async) {
                    webView.evaluateJavascript("javascript:" + js, null);
                } else {
                    webView.loadUrl("javascript:" + js);
                }
                return null;
            }
        };

        if (async) {
            jsTask.async();
        } else {
            jsTask.await(timeout, null);
        }
    }

    /*
     * Generate a random alphanumeric string of characters
     */
    public static String getRandomAlphanumericString(int length) {
        // Each character is drawn from a 62-character alphabet. A length of 0 or less yields "".
        StringBuilder sb = new StringBuilder();

        String alphabet =
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int n = alphabet.length();

        Random r = new Random(System.nanoTime());

        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(r.nextInt(n)));
        }

        return sb.toString();
    }

    public static Platform getPlatform() {
        try {
            // Looked up by reflection so this class has no compile-time dependency on the bridge.
            // A missing class means NATIVE.
            Class platformClass = Class.forName("com.valvonex.sdk.platformplugin.ValvonexSdkBridge");
            Method method = platformClass.getMethod("getPlatform");
            return (Platform)method.invoke(null);
        } catch (ClassNotFoundException cnfe) {
            // If the ValvonexSdkBridge is not present, then the platform is native
            return Platform.NATIVE;
        } catch (Exception e) {
            Vlog.i(LOG_TAG, "Exception getting platform info: " + e.toString());
            return Platform.NATIVE;
        }
    }

    public static String executeSystemCommand(String... args) {
        // Empty output and failure both return "". Only stdout is read.
        if (null == args || args.length == 0) { return ""; }

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try {
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            Process process = processBuilder.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception executing system command: '" + TextUtils.join(" ", args) + "': " + e);
            return "";
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs the task on the UI thread and returns the result
     *
     * @param futureTask The task to be run
     * @param timeoutMs How long to wait for the run to finish before timing out and returning the default
     * @param defaultReturnValue The value to return if the task does not run before the timeout
     * @param <T> The type of the return value
     * @return The result of the run task, or the default if it times out
     */
    public static <T> T runOnUiThread(final FutureTask<T> futureTask, long timeoutMs, final T defaultReturnValue) {

        // On the main thread the task runs inline. Posting it and then blocking in get() would
        // wait on the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            futureTask.run();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(futureTask);
        }

        // On timeout the posted task stays queued and may still run later; its result is then
        // discarded.
        T retVal = defaultReturnValue;
        try {
            retVal = futureTask.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            Vlog.w(LOG_TAG, "Timed out running task on UI thread");
        } catch (Exception e) {
            // An exception thrown by the task arrives here wrapped, and the default value is
            // returned.
            Vlog.w(LOG_TAG, "Exception running task on UI thread: " + e.toString());
        }

        return retVal;
    }

    public static boolean lowResources() {
        // Heap headroom: the max heap less the currently used part (total minus free).
        long availableMem = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        // The threshold is in KB. A threshold of 8192 means 8,388,608 bytes, and the long multiply
        // prevents int overflow.
        return (availableMem < Config.getLowMemoryThresholdKb() * 1024L);
    }
}
