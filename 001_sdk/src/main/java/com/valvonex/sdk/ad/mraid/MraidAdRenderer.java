/*
 * Renders an MRAID ad creative in a WebView that sits inside a RelativeLayout, and connects the
 * ad's JavaScript to native code through a MraidFacade bridge. The constructor computes the
 * collapsed size and installs a volume observer, a rotation watcher and an app-event listener.
 * load() creates the WebView, fills the bundled HTML wrapper with the creative and installs the
 * bridge and WebViewClient. start() attaches the WebView and loads that HTML. Once the page
 * finishes, a delay of customJsPassbackTimeout ms passes before RENDERED fires and timers begin
 * reporting host readiness and visibility. The resize, expand, collapse, dismiss and open methods
 * move adView between its ValvonexBanner parent and a PopupWindow. State shared across UI, timer
 * and observer threads is guarded by lock, and one-shot transitions use AtomicBooleans.
 * destroyRenderer releases everything in two phases.
 */
package com.valvonex.sdk.ad.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.valvonex.sdk.R;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ad.AbstractAdRenderer;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.DefaultWebView;
import com.valvonex.sdk.model.MraidPosition;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.task.UiTask;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MraidAdRenderer extends AbstractAdRenderer implements AdRenderer {

    private final static String LOG_TAG = "MraidAdRenderer";
    
    /**
     * The scheme follows whether cleartext traffic is permitted, so the value is https when
     * cleartext is disallowed. start() passes this value to loadDataWithBaseURL, so relative
     * references in the creative resolve against it.
     */
    private static final String BASE_URL = (Util.isCleartextTrafficPermitted() ? "http" : "https")  +
            "://adplatform.example";
    /**
     * A request for exactly this URL never reaches the network; shouldInterceptRequest answers it
     * from the bundled asset through loadMraidJs.
     */
    private final static String MRAID_JS_URL = BASE_URL + "/mraid.js";

    private final String requestId;
    private final AdType adType;
    private final String creative;
    
    /**
     * Pixel size of the collapsed ad: the full screen for interstitials, otherwise the converted
     * dip size. It restores the layout after collapse and is reported to the facade as the host
     * size.
     */
    private final int defaultWidth;
    private final int defaultHeight;
    
    private RelativeLayout adView;
    /**
     * The primary creative view. It stays in this field while an expanded view is shown, so
     * collapseExpandedAd can put it back.
     */
    private WebView webView;
    /**
     * Non-null only while a two-part expand, loaded from a separate URL, is on screen.
     */
    private WebView expandedWebView;
    /**
     * Replaced by the top Activity when MraidEventManager reports a push, and set back to
     * originalContext on a pop. Intents and popups therefore use whichever Activity is current.
     */
    private Context context;
    private final Context originalContext;
    private MraidFacade mraidFacade = null;
    private MraidEventListener mraidEventListener;
    /**
     * Set only when adView is detached from a ValvonexBanner for resize or expand, so the collapse
     * methods know where to reattach it.
     */
    private ValvonexBanner banner = null;
    
    private Timer hostAvailabilityTimer = null;
    private Timer exposureUpdateTimer = null;
    
    /**
     * Set once by destroyRenderer. It stops late callbacks (page finished, timers, delayed render)
     * from touching released objects.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    
    private MraidExposureTracker mraidExposureTracker = null;
    /**
     * The wrapper HTML with the creative substituted in. It stays empty until the load setup task
     * runs, and start() loads whatever it holds at that point.
     */
    private String mraidHtml = "";
    /**
     * Exists only while the ad is resized or expanded. popupWindowLeft and popupWindowTop hold its
     * on-screen position for getAdPosition and are null otherwise.
     */
    private PopupWindow popupWindow = null;

    /**
     * Compared in the size-change handler so the facade hears only about real orientation flips,
     * not about every layout change.
     */
    private int lastOrientation = Configuration.ORIENTATION_PORTRAIT;
    private Integer popupWindowLeft = null;
    private Integer popupWindowTop = null;

    /**
     * Makes the onPageFinished setup run once, even if the WebView finishes further page loads
     * later.
     */
    private final AtomicBoolean hasLoaded = new AtomicBoolean(false);
    /**
     * RENDERED fires once, from whichever path wins: the first successful image interception or
     * the delayed runnable after page finish. While false, image-like requests are also candidates
     * for native fetching.
     */
    private final AtomicBoolean hasRenderedEventFired = new AtomicBoolean(false);
    /**
     * Set by failAd. start() and onPageFinished check it, so invalid content never renders.
     */
    private final AtomicBoolean hasLoadFailed = new AtomicBoolean(false);
    /**
     * Set on a custom JS no-fill, on missing activity content, or when start runs after a load
     * failure. The delayed render runnable checks it and stops.
     */
    private final AtomicBoolean hasRenderFailed = new AtomicBoolean(false);
    /**
     * Separate from isDestroyed. It only makes destroyAd send onAdDismissed once.
     */
    private final AtomicBoolean isAdDestroyed = new AtomicBoolean(false);

    private final long customJsPassbackTimeout;

    /**
     * Zero at first, so hasRecentUserInteraction is false until the first touch on the WebView.
     */
    private final AtomicLong lastTapActionDownTime = new AtomicLong(0L);
    
    /**
     * At most one image-like URL is ever fetched natively, even when that first attempt fails.
     */
    private final AtomicBoolean imageRequestIntercepted = new AtomicBoolean(false);
    
    /**
     * Guards context, the views, the facade, the popup and the timers, which are touched from the
     * UI thread, Timer threads and the content-observer callback.
     */
    private final Object lock = new Object();
    
    private boolean isOmEnabled = false;
    private String omPartnerName = null;
    private String omSdkUrl = null;
    
    private AudioManager audioManager = null;
    private ContentObserver contentObserver = null;
    
    /**
     * Transparent tap target added by resizeAd. The field is kept so the OM close-button removal
     * in collapseResizedAd can name it.
     */
    private Button closeEventRegion = null;
    /**
     * Inflated close button added by expandAd. It is reported to OM as removed on collapse.
     */
    private Button closeButton = null;

    /**
     * The flow is: store the arguments, register a settings observer that reports volume, compute
     * the default pixel size, build adView with a rotation-aware size hook, and create the
     * app-event listener. Nothing is attached or loaded here; load() and start() do that.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("AddJavascriptInterface")
    public MraidAdRenderer(final Context context,
                           final String requestId,
                           float adWidthDip,
                           float adHeightDip,
                           final AdType adType,
                           final String creative,
                           final boolean isOmEnabled,
                           final String omPartnerName,
                           final String omSdkUrl,
                           final AdRendererListener adRendererListener,
                           final long customJsPassbackTimeout) {
        super(adRendererListener);
        this.requestId = requestId;
        this.adType = adType;
        this.creative = creative;
        this.isOmEnabled = isOmEnabled;
        this.omPartnerName = omPartnerName;
        this.omSdkUrl = omSdkUrl;
        
        this.context = context;
        this.originalContext = context;
        this.customJsPassbackTimeout = customJsPassbackTimeout;

        // The application context is used so the system service and the observer registration
        // below do not depend on the current Activity.
        this.audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    synchronized (MraidAdRenderer.this.lock) {
                        if (MraidAdRenderer.this.audioManager != null) {
                            // Music-stream volume as a fraction of its maximum; for example, 6 of
                            // a maximum of 15 gives 0.4, which is reported as 40.0.
                            float volume = (float) MraidAdRenderer.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                                    / (float) MraidAdRenderer.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            float volumePct = volume * 100f;
                            if (MraidAdRenderer.this.mraidFacade != null) {
                                MraidAdRenderer.this.mraidFacade.onVolumeChanged(volumePct);
                            }
                        }
                    }
                } catch (Exception e) {
                    synchronized (MraidAdRenderer.this.lock) {
                        if (MraidAdRenderer.this.mraidFacade != null) {
                            MraidAdRenderer.this.mraidFacade.onVolumeChanged(null);
                        }
                    }
                }
            }
        };
        // Watches all system settings, including descendant URIs (the true flag), so any setting
        // change triggers a fresh volume read. destroyRenderer unregisters the observer.
        context.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                true,
                this.contentObserver);

        // Interstitials take the whole screen in pixels; other ad types convert their requested
        // dip size.
        defaultWidth = adType == AdType.INTERSTITIAL ? Util.getScreenWidthPx(context) : Util.dipToPx(context, adWidthDip);
        defaultHeight = adType == AdType.INTERSTITIAL ? Util.getScreenHeightPx(context) : Util.dipToPx(context, adHeightDip);

        adView = new RelativeLayout(context) {
            @Override
            protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // new Handler() binds to the looper of the calling thread, the UI thread for
                // onSizeChanged. The 50 ms delay lets screen dimensions settle before they are
                // read.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MraidAdRenderer.this.lock) {
                            Context myContext = MraidAdRenderer.this.context;
                            
                            if (myContext == null || mraidFacade == null) {
                                return;
                            }
        
                            // Landscape when the screen is wider than tall; for example 1920 by
                            // 1080 gives landscape.
                            int currentOrientation = Util.getScreenWidthPx(myContext) > Util.getScreenHeightPx(myContext) ?
                                    Configuration.ORIENTATION_LANDSCAPE :
                                    Configuration.ORIENTATION_PORTRAIT;
                                    
                            if (currentOrientation != lastOrientation) {
                                ViewGroup activityContent = Util.getActivityContent(myContext);
        
                                // lastOrientation is left unchanged here, so the next size change
                                // retries the notification.
                                if (activityContent == null) {
                                    return;
                                }
        
                                if (isOmEnabled) {
                                    // OM is told about whichever view is on screen: the expanded
                                    // view if one exists, otherwise the primary one.
                                    OmFacade.onAdSizeChanged(requestId, expandedWebView != null ? expandedWebView : webView);
                                }
                                
                                mraidFacade.onAdSizeChangedDueToDeviceRotation();
                                    
                                lastOrientation = currentOrientation;
                            }
                        }
                    }
                }, 50L);
            }
        };
        
        // Interstitials fill their parent; other types get the fixed pixel size, centered in the
        // parent.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        adType == AdType.INTERSTITIAL ? ViewGroup.LayoutParams.MATCH_PARENT : defaultWidth,
                        adType == AdType.INTERSTITIAL ? ViewGroup.LayoutParams.MATCH_PARENT : defaultHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView.setLayoutParams(layoutParams);
        adView.setBackgroundColor(Color.TRANSPARENT);
        
        // Registered with MraidEventManager under requestId during load and removed in
        // destroyRenderer. Through it the app can dismiss the ad and report activity stack
        // changes.
        mraidEventListener = new MraidEventListener() {
            @Override
            public void onAdDismissedByApp() {
                // The facade hears about the dismissal before DISMISSED fires and the renderer is
                // destroyed.
                synchronized (MraidAdRenderer.this.lock) {
                    if (MraidAdRenderer.this.mraidFacade != null) {
                        MraidAdRenderer.this.mraidFacade.onAdDismissed();
                    }
                }
                onEvent(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
                destroy();
            }

            @Override
            public void onActivityStackPush(Activity activity) {
                synchronized (MraidAdRenderer.this.lock) {
                    MraidAdRenderer.this.context = activity;
                }
            }

            @Override
            public void onActivityStackPop(Activity activity) {
                synchronized (MraidAdRenderer.this.lock) {
                    MraidAdRenderer.this.context = MraidAdRenderer.this.originalContext;
                }
            }
        };
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void load() {
        if (context == null) {
            Vlog.w(LOG_TAG, "Cannot load ad because context is null");
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
            return;
        }
        
        try {
            // An OM setup failure is only logged. The ad still loads, without measurement.
            if (isOmEnabled) {
                OmFacade.create(requestId, this, omPartnerName, omSdkUrl);
            }
        } catch (Exception e) {
            Vlog.i(LOG_TAG, "Exception creating OM and injecting script: " + e);
        }
        
        // Runs on the UI thread and is awaited up to 1000 ms so that webView exists before setup.
        // If creation fails, webView stays null and the setup task below ends in FAILED_TO_LOAD
        // with UNKNOWN.
        new UiTask<Void>("MraidAdRenderer_load_createWebView") {
            @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
            @Override
            protected Void run() {
                try {
                    webView = DefaultWebView.create(context);
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + e);
                }
                return null;
            }
        }.await(1000L, null);
        
        
        new UiTask<Void>("MraidAdRenderer_load_setUpWebView"){
            @SuppressLint("AddJavascriptInterface")
            @SuppressWarnings("deprecation")
            @Override
            protected Void run() {
                try {
                    synchronized (lock) {
                        // The wrapper page comes from the app's assets. If it is empty or
                        // unreadable, loading fails with INTERNAL_SDK before any bridge is
                        // installed.
                        String wrapperHtml = Util.readAsset(context, "valvonex/mraid/mraid.html");
                        if (TextUtils.isEmpty(wrapperHtml)) {
                            Vlog.i(LOG_TAG, "Cannot load MRAID ad because mraid resources could not be read from assets folder");
                            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
                            return null;
                        }
                        mraidHtml = wrapperHtml;

                        // String.replace substitutes every occurrence of the macro with the raw
                        // creative markup.
                        mraidHtml = mraidHtml.replace("MACRO_VALVONEX_MRAID_AD", creative);

                        // The facade is bound to the primary WebView and to this renderer. The
                        // exposure tracker reports through that facade.
                        mraidFacade = new MraidFacade(context, requestId, webView, adType, MraidAdRenderer.this);

                        mraidExposureTracker = new MraidExposureTracker(requestId, mraidFacade);
                        // The bridge must be added before start() loads the page, because WebView
                        // only exposes an added interface to pages loaded after the call.
                        webView.addJavascriptInterface(mraidFacade, "ValvonexMraidJsBridge");
                        
                        if (mraidEventListener != null) {
                            MraidEventManager.addListener(requestId, mraidEventListener);
                        }
                        
                        // LOADED means the HTML and bridge are ready, not that anything is shown.
                        // Rendering is signalled separately after the page finishes.
                        onEvent(new AdRendererEvent(AdRendererEvent.Type.LOADED));
                    }

                    // Set a touch listener on the web view so that we can detect all legitimate user interactions
                    webView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_DOWN is timed. Returning false leaves the event to the
                            // WebView, so the creative still receives every touch.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                lastTapActionDownTime.set(System.currentTimeMillis());
                            }
                            return false;
                        }
                    });
                    
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        @SuppressWarnings("deprecation")
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);

                            // WebResourceRequest and WebResourceError details are read only on API
                            // 23 and above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Vlog.i(LOG_TAG, "WebView onReceivedError() called with URL " + request.getUrl() +
                                        " and description \"" + error.getDescription() + "\"");
                            } else {
                                Vlog.i(LOG_TAG, "WebView onReceivedError() called");
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            Vlog.d(LOG_TAG, "WebView onPagefinished() called");

                            if (isDestroyed.get()) {
                                Vlog.v(LOG_TAG, "Will not process onPageFinished() because renderer has already been destroyed");
                                return;
                            }

                            if (hasLoadFailed.get()) {
                                return;
                            }

                            if (mraidFacade == null) {
                                return;
                            }

                            if (hasLoaded.getAndSet(true)) {
                                return;
                            }
                            
                            // Activity content is the reference frame for the offsets reported to
                            // the facade. Without it the ad fails to render.
                            final ViewGroup activityContent = Util.getActivityContent(context);

                            if (activityContent == null) {
                                Vlog.w(LOG_TAG, "Could not find activity content view");
                                hasRenderFailed.set(true);
                                onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER));
                                return;
                            }
                            
                            // The render is deferred by customJsPassbackTimeout ms. A no-fill
                            // signal that arrives in the meantime sets hasRenderFailed, and the
                            // check at the top of run() then drops the render.
                            new Handler().postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    if (hasRenderFailed.get() || isDestroyed.get()) {
                                        return;
                                    }

                                    // RENDERED may already have fired from the image-interception
                                    // path. In that case only the facade init and timers below
                                    // still run.
                                    if (!hasRenderedEventFired.getAndSet(true)) {
                                        // OM is told in order: view ready, loaded, shown.
                                        if (isOmEnabled) {
                                            OmFacade.onAdViewReady(requestId, webView);
                                            OmFacade.onAdLoaded(requestId, null);
                                            OmFacade.onAdShown(requestId);
                                        }

                                        onEvent(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
                                    }
                                    
                                    synchronized (lock) {
                                        if (mraidFacade != null) {
                                            // The facade is initialized only after the render
                                            // decision, with the ad type.
                                            mraidFacade.init(adType);
                                        }
                                    }
                                    
                                    new UiTask<Void>("MraidAdRenderer_onPageFinished_defaultView"){
                                        @Override
                                        protected Void run() {
                                            // Destruction may have happened between scheduling and
                                            // running, so the check prevents timers from starting
                                            // on a released renderer.
                                            synchronized (lock) {
                                                if (isDestroyed.get()) {
                                                    return null;
                                                }

                                                // Polls first after 200 ms and then every 100 ms
                                                // until adView is shown and VISIBLE. It then cancels
                                                // itself and reports the view's offsets and the
                                                // default size once. If getOffsets throws, the empty
                                                // Rect reports 0,0.
                                                hostAvailabilityTimer = new Timer();
                                                hostAvailabilityTimer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        if (isDestroyed.get()) {
                                                            return;
                                                        }

                                                        Rect offsets = new Rect();
                                                        
                                                        synchronized (lock) {
                                                            if (adView == null ||
                                                                    !adView.isShown() ||
                                                                    adView.getVisibility() != View.VISIBLE) {
                                                                return;
                                                            }
                                                            
                                                            if (hostAvailabilityTimer != null) {
                                                                hostAvailabilityTimer.cancel();
                                                            }
                                                            
                                                            try {
                                                                offsets = Util.getOffsets(activityContent, adView);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            
                                                            if (mraidFacade != null) {
                                                                mraidFacade.onHostReady(offsets.left, offsets.top, defaultWidth, defaultHeight);
                                                            }
                                                        }
                                                    }
                                                }, 200L, 100L);

                                                // First runs after 500 ms and then every 200 ms
                                                // until destroyRenderer cancels it. Each run sends
                                                // adView's global visible rectangle, or an empty
                                                // Rect while the view is not shown.
                                                exposureUpdateTimer = new Timer();
                                                exposureUpdateTimer.schedule(new TimerTask(){
                                                    @Override
                                                    public void run() {
                                                        Rect rect = new Rect();
                                                        
                                                        synchronized (adView) {
                                                            if (adView != null &&
                                                                    adView.isShown() &&
                                                                    adView.getVisibility() == View.VISIBLE) {
                                                                adView.getGlobalVisibleRect(rect);
                                                            }
                                                        }

                                                        MraidEventManager.fireAdViewVisibilityUpdatedEvent(requestId, rect);
                                                    }
                                                }, 500L, 200L);

                                                return null;
                                            }
                                        }
                                    }.async(100L);
                                }
                            }, customJsPassbackTimeout);
                        }

                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("valvonex://")) {
                                Vlog.i(LOG_TAG, "Custom JS no fill.  Failing ad.");
                                hasRenderFailed.set(true);
                                onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER, Reason.CUSTOM_JS_NO_FILL));
                                return true;
                            }
                            
                            if (!hasRecentUserInteraction()) {
                                Vlog.v(LOG_TAG, "URL requested with no recent user interaction.  Will not open URL in web browser.");
                                return false;
                            }

                            try {
                                synchronized (lock) {
                                    if (context == null) {
                                        return true;
                                    }
        
                                    // The browsable-category VIEW intent goes to an external
                                    // handler. Clearing the component and selector means it
                                    // resolves only by action, data and category.
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                                    i.setComponent(null);
                                    i.setSelector(null);
                                    // CLICKED fires only after startActivity returns. A missing
                                    // browser or any other launch failure is logged without an
                                    // event.
                                    context.startActivity(i);
                                    onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                                }
                            } catch (ActivityNotFoundException e) {
                                Vlog.w(LOG_TAG, "Cannot handle ad click because no web browser is installed");
                            } catch (Exception e) {
                                Vlog.w(LOG_TAG, "Exception handling ad click: " + e.toString());
                            }

                            return true;
                        }
                        
                        @Override
                        @SuppressLint({"DefaultLocale", "NewApi"})
                        @Nullable
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                            // The mraid.js script tag is served from the bundled asset. If
                            // loadMraidJs returns null, the request falls through to the default
                            // handling.
                            if (MRAID_JS_URL.equals(url)) {
                                WebResourceResponse r = loadMraidJs();
                                if (r == null)
                                    return super.shouldInterceptRequest(view, url);
                                else
                                    return r;
                            }

                            if (!hasRenderedEventFired.get()) {
                                // Until RENDERED fires, the first URL containing one of these
                                // extension spellings is fetched natively. Only the listed
                                // spellings match, so a mixed-case one such as .Png does not.
                                if (url.contains(".jpg") ||
                                        url.contains(".jpeg") ||
                                        url.contains(".JPG") ||
                                        url.contains(".JPEG") ||
                                        url.contains(".gif") ||
                                        url.contains(".GIF") ||
                                        url.contains(".png") ||
                                        url.contains(".PNG")) {
                                    
                                    if (!imageRequestIntercepted.getAndSet(true)) {
                                        Vlog.v(LOG_TAG, "Intercepted possible image with URL " + url);
                                        HttpURLConnection connection = null;

                                        try {
                                            connection = (HttpURLConnection) (new URL(url).openConnection());
                                            // The show-ad timeout from Config bounds both the
                                            // connect and the read.
                                            connection.setConnectTimeout((int)Config.getShowAdTimeout());
                                            connection.setReadTimeout((int)Config.getShowAdTimeout());
                                            connection.setUseCaches(false);
                                            connection.setDefaultUseCaches(false);

                                            // Reading the headers and response code is what opens
                                            // the connection.
                                            String contentType = connection.getHeaderField("Content-Type");
                                            String encoding = connection.getContentEncoding();
                                            int responseCode = connection.getResponseCode();

                                            switch (responseCode) {
                                                case HttpURLConnection.HTTP_OK:
                                                    // On HTTP 200 the WebView receives the native stream
                                                    // instead of making its own request.
                                                    WebResourceResponse r = new WebResourceResponse(contentType, encoding, connection.getInputStream());
                                                    
                                                    // setResponseHeaders requires API 21, so older
                                                    // devices get the response without the CORS header.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                        // Allow cross-origin access to the intercepted response
                                                        Map<String, String> responseHeaders = new HashMap<>();
                                                        responseHeaders.put("Access-Control-Allow-Origin", "*");
                                                        r.setResponseHeaders(responseHeaders);
                                                    }
                                                    
                                                    // A successful image download counts as the ad being
                                                    // rendered, which can fire RENDERED before the
                                                    // passback delay ends. The getAndSet makes only one
                                                    // path fire the event.
                                                    if (contentType.startsWith("image/") &&
                                                            !hasRenderedEventFired.getAndSet(true)) {
                                                        Vlog.v(LOG_TAG, "Possible ad image downloaded successfully");

                                                        if (isOmEnabled) {
                                                            OmFacade.onAdViewReady(requestId, webView);
                                                            OmFacade.onAdLoaded(requestId, null);
                                                            OmFacade.onAdShown(requestId);
                                                        }

                                                        onEvent(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
                                                    }

                                                    return r;
                                                default:
                                                    // Any status other than 200 closes the connection
                                                    // and falls through, so the WebView loads the URL
                                                    // itself.
                                                    connection.disconnect();
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            Vlog.w(LOG_TAG, "Exception intercepting and fetching image for URL " + url);
                                            e.printStackTrace();
                                            if (connection != null) {
                                                connection.disconnect();
                                            }
                                        }
                                    }
                                }
                            }

                            return super.shouldInterceptRequest(view, url);
                        }
                    });

                    return null;
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + e.getMessage());
                    onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.UNKNOWN));
                }

                return null;
            }
        }.async();
    }

    @Override
    public View getView() {
        // Returns null after destroyRenderer's UI phase has run.
        return adView;
    }

    @Override
    public void start() {
        // If failAd ran before start, the ad is failed as a render failure too and nothing is
        // attached.
        if (hasLoadFailed.get()) {
            hasRenderFailed.set(true);
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER));
            return;
        }
        
        new UiTask<Void>("MraidAdRenderer_start"){
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (adView != null && webView != null) {
                        // The WebView is attached before its content loads, so the page first lays
                        // out inside adView.
                        adView.addView(webView);
                        
                        if (isOmEnabled) {
                            // The OM SDK script is inserted into the HTML just before it is
                            // loaded.
                            mraidHtml = OmFacade.injectOmSdk(requestId, mraidHtml);
                        }
                        
                        // The page's base URL is BASE_URL, which makes the creative's mraid.js
                        // reference equal MRAID_JS_URL so it can be intercepted.
                        webView.loadDataWithBaseURL(BASE_URL, mraidHtml, "text/html", "utf-8", null);
                    }
                }
                
                return null;
            }
        }.async();
    }

    @Override
    public void pause() {
        // Intentionally left blank
    }

    @Override
    public void resume() {
        // Intentionally left blank
    }

    @Override
    public void dismiss() {
        dismissAd();
    }

    @Override
    public void destroyRenderer() {
        // Phase one, under lock, is idempotent through isDestroyed and releases non-view
        // resources: OM, tracker, facade, listener, timers and observer. Context is still set here
        // so the observer can be unregistered.
        synchronized (lock) {
            if (isDestroyed.getAndSet(true)) {
                return;
            }

            super.destroy();
            
            if (isOmEnabled) {
                OmFacade.destroy(requestId);
            }
            
            if (mraidExposureTracker != null) {
                mraidExposureTracker.destroy();
                mraidExposureTracker = null;
            }
    
            if (mraidFacade != null) {
                mraidFacade.destroy();
                mraidFacade = null;
            }
            
            // Removes the listener that load registered under this requestId.
            MraidEventManager.removeListener(requestId, mraidEventListener);
            mraidEventListener = null;
            
            if (hostAvailabilityTimer != null) {
                hostAvailabilityTimer.cancel();
                hostAvailabilityTimer = null;
            }
    
            if (exposureUpdateTimer != null) {
                exposureUpdateTimer.cancel();
                exposureUpdateTimer = null;
            }
    
            if (context != null) {
                // The observer is unregistered only if context is still set; the UI phase below is
                // what clears context.
                context.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
            }
            
            contentObserver = null;
            audioManager = null;
        }
        
        // Phase two runs on the UI thread, because views, popups and WebViews may only be touched
        // there.
        new UiTask<Void>("MraidAdRenderer_destroyRenderer") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
            
                    popupWindowLeft = null;
                    popupWindowTop = null;
            
                    if (adView != null) {
                        adView.removeAllViews();
                        adView = null;
                    }
                    
                    closeButton = null;
                    closeEventRegion = null;
                    
                    banner = null;
            
                    if (webView != null) {
                        // The WebView is detached from whatever parent holds it before cleanup,
                        // since after an expand that parent may not be adView.
                        if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) webView.getParent()).removeView(webView);
                        }
                        
                        Util.cleanupWebView(webView);
                        webView = null;
                    }

                    if (expandedWebView != null) {
                        Util.cleanupWebView(expandedWebView);
                        expandedWebView = null;
                    }
            
                    context = null;
                }
                
                return null;
            }
        }.async(1000L);
    }
    
    
    // MRAID API methods
    
    @Override
    public void destroyAd() {
        // Runs only once per ad. It only tells the facade the ad was dismissed; it does not tear
        // down the renderer.
        if (isAdDestroyed.getAndSet(true)) {
            return;
        }
        
        synchronized (lock) {
            if (mraidFacade != null) {
                mraidFacade.onAdDismissed();
            }
        }
    }
    
    /**
     * Resizes the ad to width by height in pixels and shows it in a PopupWindow at x,y relative to
     * the top-left of the activity content. hLayoutRule and vLayoutRule are RelativeLayout rule
     * verbs that place a 50 dip transparent tap region; tapping it calls collapseResizedAd.
     */
    public void resizeAd(final int x, final int y, final int width, final int height, final int hLayoutRule, final int vLayoutRule) {
        new UiTask<Void>("MraidAdRenderer_resizeAd") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (context == null ||
                            adView == null ||
                            adView.getLayoutParams() == null ||
                            adView.getParent() == null ||
                            !(adView.getParent() instanceof ViewParent)) {
                        return null;
                    }
                    
                    ViewGroup.LayoutParams adViewLayoutParams = adView.getLayoutParams();
                    adViewLayoutParams.width = width;
                    adViewLayoutParams.height = height;
                    
                    if (adViewLayoutParams instanceof RelativeLayout.LayoutParams) {
                        ((RelativeLayout.LayoutParams) adViewLayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, 0); // Remove center in parent layout rule
                    }
                    
                    adView.setLayoutParams(adViewLayoutParams);
                    
                    closeEventRegion = new Button(context);
                    RelativeLayout.LayoutParams closeEventRegionLayoutParams = new RelativeLayout.LayoutParams(Util.dipToPx(context, 50), Util.dipToPx(context, 50));
                    closeEventRegionLayoutParams.addRule(hLayoutRule);
                    closeEventRegionLayoutParams.addRule(vLayoutRule);
                    closeEventRegion.setLayoutParams(closeEventRegionLayoutParams);
                    closeEventRegion.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    closeEventRegion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            collapseResizedAd();
                        }
                    });
                    adView.addView(closeEventRegion);
                    
                    if (isOmEnabled) {
                        OmFacade.onCloseButtonAdded(requestId, closeEventRegion);
                    }
                    
                    // adView leaves the banner so that it can become the popup's content view. The
                    // banner is remembered for the collapse.
                    if (adView.getParent() instanceof ValvonexBanner) {
                        banner = (ValvonexBanner)adView.getParent();
                        banner.removeView(adView);
                    }

                    if (isAdDestroyed.get() || isDestroyed.get()) {
                        return null;
                    }
                    
                    ViewGroup activityContent = Util.getActivityContent(context);
                    
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    
                    popupWindow = new PopupWindow(width, height);
                    // With clipping disabled, the popup may extend past the screen edges.
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setContentView(adView);
                    popupWindow.showAtLocation(activityContent, Gravity.TOP | Gravity.LEFT, x, y);
                    popupWindowLeft = x;
                    popupWindowTop = y;
                    
                    // The facade learns of the resize only after the popup is showing.
                    if (mraidFacade != null) {
                        mraidFacade.onAdResized();
                    }
                    
                    if (isOmEnabled) {
                        OmFacade.onAdSizeChanged(requestId, webView);
                    }
                }
                
                return null;
            }
        }.async();
    }

    /**
     * Without a URL, the current WebView is expanded in place. With a URL, its content is fetched
     * synchronously on the calling thread and shown in a new WebView that shares the same bridge.
     * Empty or failed content reports onAdFailedToExpand and changes nothing.
     */
    public void expandAd(String url, final int width, final int height, final boolean useCustomClose, final boolean allowOrientationChange, final String forceOrientation) {
        final StringBuilder html = new StringBuilder();

        if (!TextUtils.isEmpty(url)) {
            HttpTask task = new HttpTask(url, HttpTask.RequestMethod.GET, null, null);
            task.run();
            TaskResult<String> taskResult = task.waitForResult();
            task.destroy();
            
            if (taskResult.isOk()) {
                html.append(taskResult.getValue());
            }

            if (html.length() == 0) {
                synchronized (lock) {
                    if (mraidFacade != null) {
                        mraidFacade.onAdFailedToExpand("Content of expand URL is empty");
                    }
                }
                
                return;
            }
        }
        
        new UiTask<Void>("MraidAdRenderer_expandAd") {
            @SuppressLint("AddJavascriptInterface")
            @Override
            protected Void run() {
                try {
                    synchronized (lock) {
                        if (context == null ||
                                adView == null ||
                                adView.getLayoutParams() == null ||
                                adView.getParent() == null ||
                                !(adView.getParent() instanceof ViewParent) ||
                                mraidFacade == null) {
                            return null;
                        }

                        // Banner refresh is paused before the layout changes, and resumes in
                        // collapseExpandedAd.
                        MraidEventManager.fireShouldPauseBannerRefreshEvent(requestId);

                        if (html.length() > 0) {
                            expandedWebView = DefaultWebView.create(context);
                            // The expanded page gets the same facade object as its bridge, so its
                            // calls reach the same state as the primary view.
                            expandedWebView.addJavascriptInterface(mraidFacade, "ValvonexMraidJsBridge");

                            expandedWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);

                                    Vlog.d(LOG_TAG, "Expanded WebView onPageFinished() called");

                                    synchronized (lock) {
                                        if (mraidFacade == null) {
                                            return;
                                        }

                                        if (webView != null) {
                                            mraidFacade.onAdExpanded(webView);
                                        }

                                        mraidFacade.setWebView(expandedWebView);
                                        mraidFacade.init(adType);
                                        
                                        if (expandedWebView != null) {
                                            mraidFacade.onAdExpanded(expandedWebView);
                                        }
                                        
                                        new UiTask<Void>("MraidAdRenderer_onPageFinished_expandediew") {
                                            @Override
                                            protected Void run() {
                                                synchronized (lock) {
                                                    if (expandedWebView != null && mraidFacade != null) {
                                                        mraidFacade.onHostReady(expandedWebView, 0, 0, defaultWidth, defaultHeight);
                                                    }
                                                }
                                                
                                                return null;
                                            }
                                        }.async(200L);
                                    }
                                }
                            });

                            // The expanded HTML resolves relative references against the bundled
                            // MRAID asset folder.
                            expandedWebView.loadDataWithBaseURL("file:///android_asset/valvonex/mraid/", html.toString(), "text/html", "utf-8", "");
                            
                            // The primary WebView leaves adView but stays in the webView field for
                            // the collapse.
                            adView.removeAllViews();
                            adView.addView(expandedWebView);
                        }

                        // Orientation rules are applied before the full-screen layout is set.
                        setOrientationRules(allowOrientationChange, forceOrientation);
                        ViewGroup.LayoutParams adViewLayoutParams = adView.getLayoutParams();
                        adViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        adViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                        if (adViewLayoutParams instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) adViewLayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, 0); // Remove center in parent layout rule
                        }

                        adView.setLayoutParams(adViewLayoutParams);

                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        // Inflating against adView without attaching produces
                        // RelativeLayout.LayoutParams, which the addRule casts below depend on.
                        closeButton = (Button) layoutInflater.inflate(R.layout.close_button, adView, false);

                        // With a custom close, the button stays clickable but shows nothing, and
                        // the creative draws its own close control.
                        if (useCustomClose) {
                            closeButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            closeButton.setText("");
                        }

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                collapseExpandedAd();
                            }
                        });

                        adView.addView(closeButton);

                        if (isOmEnabled) {
                            OmFacade.onCloseButtonAdded(requestId, closeButton);
                        }

                        ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        if (isAdDestroyed.get() || isDestroyed.get()) {
                            return null;
                        }

                        if (adView.getParent() instanceof ValvonexBanner) {
                            banner = (ValvonexBanner) adView.getParent();
                            banner.removeView(adView);
                        }

                        ViewGroup activityContent = Util.getActivityContent(context);

                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }

                        // The expanded ad is a full-screen popup anchored at the top-left of the
                        // activity content.
                        popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        popupWindow.setContentView(adView);
                        popupWindow.showAtLocation(activityContent, Gravity.TOP | Gravity.LEFT, 0, 0);
                        popupWindowLeft = 0;
                        popupWindowTop = 0;

                        if (isOmEnabled) {
                            OmFacade.onAdViewReplaced(requestId, expandedWebView);
                        }

                        // In a one-part expand no page load will notify the facade, so it is told
                        // here.
                        if (html.length() == 0) {
                            if (mraidFacade != null) {
                                mraidFacade.onAdExpanded();
                            }
                        }
                        
                    }
                    
                    // EXPANDED fires only after the popup is showing; every early return skips it.
                    onEvent(new AdRendererEvent(AdRendererEvent.Type.EXPANDED));
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception expanding ad: " + e.toString());
                }

                return null;
            }
        }.async();
    }

    /**
     * COLLAPSED fires and the facade points back to the primary view before the UI work starts.
     * Passing true to setOrientationRules unlocks orientation, so the forced value is ignored. The
     * UI task restores the primary view, releases the expanded one, closes the popup, and
     * reattaches adView to the banner at default size.
     */
    public void collapseExpandedAd() {
        onEvent(new AdRendererEvent(AdRendererEvent.Type.COLLAPSED));

        synchronized (lock) {
            if (mraidFacade != null) {
                mraidFacade.setWebView(webView);
            }
        }
        
        MraidEventManager.fireExpandedAdCollapsedByAdEvent(requestId);
        setOrientationRules(true, "portrait");
        
        new UiTask<Void>("MraidAdRenderer_collapsedExpandedAd") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (adView == null || adView.getLayoutParams() == null || adView.getParent() == null || webView == null) {
                        return null;
                    }
    
                    adView.removeAllViews();
                    
                    if (isOmEnabled) {
                        OmFacade.onCloseButtonRemoved(requestId, closeButton);
                    }
                    
                    adView.addView(webView);
    
                    // The expanded WebView is released only after the primary view is back in
                    // adView.
                    if (expandedWebView != null) {
                        Util.cleanupWebView(expandedWebView);
                        expandedWebView = null;
                    }
    
    
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
    
                    popupWindowLeft = null;
                    popupWindowTop = null;
    
                    // Reattachment happens only when a banner was recorded. The default size and
                    // centering undo the MATCH_PARENT set by expandAd.
                    if (banner != null) {
                        banner.addView(adView);
                        
                        RelativeLayout.LayoutParams adViewLayoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                        adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        adViewLayoutParams.width = defaultWidth;
                        adViewLayoutParams.height = defaultHeight;
                        adView.setLayoutParams(adViewLayoutParams);
                    }
    
                    if (isOmEnabled) {
                        OmFacade.onAdViewReplaced(requestId, webView);
                    }
    
                    if (mraidFacade != null) {
                        mraidFacade.onAdCollapsed();
                    }
                }
                
                // Banner refresh resumes only when the guard above passed and the view was
                // actually restored.
                MraidEventManager.fireShouldResumeBannerRefreshEvent(requestId);
                
                return null;
            }
        }.async();
    }

    /**
     * Reverses resizeAd: the primary WebView replaces the close region in adView, the popup
     * closes, and adView returns to the recorded banner at its default centered size.
     */
    public void collapseResizedAd() {
        new UiTask<Void>("MraidAdRenderer_collapsedResizedAd") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (adView == null || adView.getLayoutParams() == null || adView.getParent() == null || webView == null) {
                        return null;
                    }
        
                    // removeAllViews also drops the close region added by resizeAd.
                    adView.removeAllViews();
                    
                    if (isOmEnabled) {
                        OmFacade.onCloseButtonRemoved(requestId, closeEventRegion);
                    }
                    
                    adView.addView(webView);
        
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
        
                    popupWindowLeft = null;
                    popupWindowTop = null;
        
                    if (banner != null) {
                        banner.addView(adView);
                        
                        RelativeLayout.LayoutParams adViewLayoutParams = (RelativeLayout.LayoutParams)adView.getLayoutParams();
                        adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        adViewLayoutParams.width = defaultWidth;
                        adViewLayoutParams.height = defaultHeight;
                        adView.setLayoutParams(adViewLayoutParams);
                        
                        if (isOmEnabled) {
                            OmFacade.onAdSizeChanged(requestId, webView);
                        }
                    }
        
                    if (mraidFacade != null) {
                        mraidFacade.onAdCollapsed();
                    }
                }
                
                return null;
            }
        }.async();
    }

    public void dismissAd() {
        // Order: facade dismissal, app-side dismissal event, DISMISSED to the listener, then
        // renderer teardown.
        destroyAd();
        MraidEventManager.fireAdDismissedByAdEvent(requestId);
        onEvent(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
        destroy();
    }

    public void dismissExpandedAd() {
        // COLLAPSED is sent first. The calling thread then blocks for 100 ms before the dismissal
        // sequence.
        onEvent(new AdRendererEvent(AdRendererEvent.Type.COLLAPSED));
        
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        dismissAd();
    }
    
    public void failAd() {
        // The failure event fires only on the first call.
        if (!hasLoadFailed.get()) {
            hasLoadFailed.set(true);
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_AD_CONTENT));
        }
    }

    public void openUrl(final String url) {
        // CLICKED fires before the launch attempt and does not depend on a recent tap, unlike link
        // navigation in the WebView.
        onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
        
        try {
            synchronized (lock) {
                if (context != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    context.startActivity(i);
                }
            }
        } catch (ActivityNotFoundException e) {
            Vlog.w(LOG_TAG, "Cannot handle mraid.open() because no web browser is installed");
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception handling mraid.open(): " + e.toString());
        }
    }

    /**
     * Returns x, y, width and height of adView. It is all zeros when the view is detached or there
     * is no context. In a popup it uses the recorded popup position; for example, a resize at
     * 10,20 to 300 by 250 reports 10,20,300,250.
     */
    public MraidPosition getAdPosition() {
        synchronized (lock) {
            MraidPosition adPosition = new MraidPosition(0, 0, 0, 0);

            if (context != null && adView != null && adView.getParent() != null) {
                if (popupWindow != null) {
                    return new MraidPosition(popupWindowLeft == null ? 0 : popupWindowLeft, popupWindowTop == null ? 0 : popupWindowTop, adView.getWidth(), adView.getHeight());
                } else {
                    ViewGroup activityContent = Util.getActivityContent(context);

                    if (activityContent == null) {
                        return adPosition;
                    }

                    // Outside a popup, the position is adView's offset within the activity
                    // content. Failure to compute it yields all zeros.
                    try {
                        Rect rect = Util.getOffsets(activityContent, adView);
                        return new MraidPosition(rect.left, rect.top, adView.getWidth(), adView.getHeight());
                    } catch (Exception e) {
                        return adPosition;
                    }
                }
            }

            return adPosition;
        }
    }

    public void setOrientationRules(boolean allowOrientationChange, String forceOrientation) {
        // The event is always broadcast. Device orientation changes only for non-interstitial ads
        // whose context is an Activity.
        MraidEventManager.fireOrientationRulesChangedEvent(requestId, allowOrientationChange, forceOrientation);

        if (adType == AdType.INTERSTITIAL) {
            return;
        }
        
        Activity activity = null;
        
        synchronized (lock) {
            if (context == null || !(context instanceof Activity)) {
                return;
            }

            activity = (Activity)context;
        }
        
        if (!allowOrientationChange) {
            switch (forceOrientation) {
                case "landscape":
                    // A reverse-landscape request is kept as is; any other request becomes
                    // standard landscape.
                    if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }

                    break;
                case "portrait":
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // Unrecognised forced values unlock orientation.
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public boolean hasRecentUserInteraction() {
        // True only within 1000 ms of the last ACTION_DOWN; for example, a tap 800 ms earlier
        // counts and one 1200 ms earlier does not.
        long duration = System.currentTimeMillis() - lastTapActionDownTime.get();
        return duration < 1000L;
    }
    
    private WebResourceResponse loadMraidJs() {
        // The limited script is run in the primary WebView through Util.runJs with 500L before the
        // full script is served.
        String limitedMraidJs = Util.readAsset(context, "valvonex/mraid/limited_mraid.js");
        Util.runJs(webView, limitedMraidJs, 500L);

        String mraidJs = Util.readAsset(context, "valvonex/mraid/mraid.js");

        try {
            // The full mraid.js becomes the response body. Any exception here, such as a null
            // asset string, returns null, and the caller then falls back to the default request.
            InputStream inputStream = new ByteArrayInputStream(mraidJs.getBytes(Charset.forName("UTF-8")));
            return new WebResourceResponse("application/javascript", "utf-8", inputStream);
        } catch (Exception e) {
            return null;
        }
    }

}
