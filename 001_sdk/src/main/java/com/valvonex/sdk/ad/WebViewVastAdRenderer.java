/*
 * Renders a VAST creative, given as an HTML string, inside a WebView held in a black
 * RelativeLayout container, and reports progress through onEvent. load() runs three UI tasks in
 * order: it creates the WebView, then wires the JavaScript bridge, the WebViewClient and the touch
 * listener and attaches the WebView to the container, then loads the creative without waiting. The
 * page's script calls back through the @JavascriptInterface methods, and atomic flags let the
 * load, start and failure callbacks each fire at most once. start() waits on a latch that
 * onPageFinished counts down before it calls startAd(). Activity pause and resume, dismiss() and
 * destroyRenderer() drive the pause, resume and dismiss scripts and a delayed teardown.
 */
package com.valvonex.sdk.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.mraid.MraidEventListener;
import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.UiTask;
import com.valvonex.sdk.util.DefaultActivityLifecycleCallbacks;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class WebViewVastAdRenderer extends AbstractAdRenderer implements AdRenderer {

    private static final String LOG_TAG = "WebViewVastAdRenderer";
    /**
     * The scheme depends on whether the app permits cleartext traffic; load() passes this as the
     * base URL to loadDataWithBaseURL, so relative URLs in the creative resolve against it.
     */
    private static final String BASE_URL = (Util.isCleartextTrafficPermitted() ? "http" : "https") + "://adplatform.example";

    private Activity activity = null;
    private WebView webView = null;
    private RelativeLayout adView;
    private String requestId;
    private String creative;
    /**
     * hasLoaded, hasFailedToLoad, hasShown and hasFailedToShow use getAndSet so their events are
     * emitted at most once; isDestroyed suppresses LOADED and RENDERED once teardown has begun.
     */
    private AtomicBoolean hasLoaded = new AtomicBoolean(false);
    private AtomicBoolean hasFailedToLoad = new AtomicBoolean(false);
    private AtomicBoolean hasShown = new AtomicBoolean(false);
    private AtomicBoolean hasFailedToShow = new AtomicBoolean(false);
    private AtomicBoolean isAdDestroyed = new AtomicBoolean(false);
    private AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * Holds the time in ms of the latest ACTION_DOWN on the WebView. Its starting value of 0 makes
     * the gap to the current time huge, so no navigation counts as a click until the first tap.
     */
    private AtomicLong lastTapActionDownTime = new AtomicLong(0);
    private int adWidth = 0;
    private int adHeight = 0;
    private MraidEventListener mraidEventListener;
    private DefaultActivityLifecycleCallbacks activityLifecycleCallbacks;
    private AtomicBoolean hasVideoEnded = new AtomicBoolean(false);

    private boolean isOmEnabled = false;
    private String omPartnerName = null;
    private String omSdkUrl = null;
    /**
     * onPageFinished counts this down once, and start() waits on it for up to 1000 ms.
     */
    private CountDownLatch isOmAdSessionCreatedLatch = new CountDownLatch(1);

    public WebViewVastAdRenderer(Context context,
                                 String requestId,
                                 String creative,
                                 float adWidthDip,
                                 float adHeightDip,
                                 AdType adType,
                                 AdRendererListener listener,
                                 boolean isOmEnabled,
                                 String omPartnerName,
                                 String omSdkUrl) {
        super(listener);

        // When the context is not an Activity, every field stays null and no callbacks are
        // registered, so load() later reports FAILED_TO_LOAD with INVALID_PARAM.
        if (!(context instanceof Activity)) {
            return;
        }
        this.activity = (Activity) context;
        this.requestId = requestId;
        this.creative = creative;
        this.isOmEnabled = isOmEnabled;
        this.omPartnerName = omPartnerName;
        this.omSdkUrl = omSdkUrl;
        // Sizes are converted from dip to px. An interstitial container fills its parent, but
        // start() still gives the WebView itself adWidth by adHeight.
        adWidth = Util.dipToPx(context, adWidthDip);
        adHeight = Util.dipToPx(context, adHeightDip);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : adWidth,
                adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : adHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView = new RelativeLayout(context);
        adView.setLayoutParams(params);
        adView.setBackgroundColor(Color.BLACK);

        // These callbacks see every activity in the application, so each one compares against this
        // renderer's activity. Resume only applies to BANNER and DIGITAL_AUDIO, while pause
        // applies to every ad type.
        activityLifecycleCallbacks = new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if ((adType == AdType.BANNER || (adType == AdType.DIGITAL_AUDIO)) && (activity == WebViewVastAdRenderer.this.activity)) {
                    resume();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity == WebViewVastAdRenderer.this.activity) {
                    pause();
                }
            }
        };

        // destroyRenderer unregisters these callbacks again.
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    @Override
    public void load(){
        if( activity == null ){
            Vlog.i(LOG_TAG, "Cannot load VAST ad because context is not of type activity");
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_PARAM));
            return;
        }

        // Create OM ad session and inject the OM SDK script into the creative
        try {
            // If create throws, the injection is skipped and the creative stays unchanged; the
            // exception is only logged, and loading goes on without OM.
            if (isOmEnabled) {
                OmFacade.create(requestId, this, omPartnerName, omSdkUrl);
                creative = OmFacade.injectOmSdk(requestId, creative);
            }
        } catch (Exception e) {
            Vlog.i(LOG_TAG, "Exception creating OM and injecting script: " + e);
        }

        UiTask createWebViewTask = new UiTask<Void>("WebViewVastAdRenderer_load_createWebView"){
            @Override
            protected Void run(){
                try {
                    webView = DefaultWebView.create(activity);
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + e);
                }
                return null;
            }
        };

        // This waits up to 1000 ms for the UI thread. If creation failed, webView stays null and
        // the setup task reports FAILED_TO_LOAD.
        createWebViewTask.await(1000L, null);

        UiTask setupWebViewTask = new UiTask<Void>("WebViewVastAdRenderer_load_setUpWebView"){
            @Override
            protected Void run(){
                if( webView == null ){
                    Vlog.i(LOG_TAG, "Cannot load renderer because webView is null");
                    onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.UNKNOWN));
                    return null;
                }
                try{
                    // This exposes the @JavascriptInterface methods below to the page's script
                    // under the name ValvonexVASTJS.
                    webView.addJavascriptInterface(WebViewVastAdRenderer.this, "ValvonexVASTJS");
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            if(isOmEnabled){
                                OmFacade.onAdViewReady(requestId, webView);
                            }
                            // Countdown latch that an html page has finished loading.
                            // This is needed before the ad can be started.
                            isOmAdSessionCreatedLatch.countDown();
                        }

                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Vlog.i(LOG_TAG, "WebView onReceivedError() called with error code " + errorCode + " and description " + description );
                            // This shares hasFailedToLoad with onVastAdFailedToLoad, so at most
                            // one FAILED_TO_LOAD comes from these two paths.
                            if(!hasFailedToLoad.getAndSet(true)) {
                                onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_AD_CONTENT));
                            }
                        }

                        // A navigation within 1000 ms of a tap opens the URL in an external
                        // ACTION_VIEW activity, emits CLICKED and returns true so the WebView does
                        // not load it. Otherwise it returns false and the WebView loads the URL
                        // itself. For example, a tap at 5000 followed by a request at 5600 gives a
                        // delta of 600, so the browser opens.
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (hasRecentUserInteraction()) {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                                } catch (ActivityNotFoundException e) {
                                    Vlog.w(LOG_TAG, "Cannot handle ad click because no web browser is installed");
                                } catch (Exception e) {
                                    Vlog.w(LOG_TAG, "Exception handling ad click: " + e.toString());
                                }
                                return true;
                            }

                            Vlog.v(LOG_TAG, "URL requested with no recent user interaction.  Will not open URL in web browser.");
                            return false;
                        }
                    });

                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Only the down time is recorded. Returning false lets the WebView
                                // still receive the touch, so the page's own handlers work.
                                lastTapActionDownTime.set(System.currentTimeMillis());
                            }
                            return false;
                        }
                    });
                    adView.addView(webView);
                } catch (Exception e){
                    Vlog.w(LOG_TAG, "Exception setting up WebView: " + e.getMessage());
                    onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.UNKNOWN));
                    return null;
                }
                return null;
            }
        };

        setupWebViewTask.await(1000L, null);

        UiTask loadDataWithBaseUrlTask = new UiTask<Void>("WebViewVastAdRenderer_load_loadDataWithBaseUrl"){
            @Override
            protected Void run(){
                try {
                    // If webView is null, the call throws inside the try and is only logged; the
                    // setup task has already sent FAILED_TO_LOAD in that case.
                    webView.loadDataWithBaseURL(BASE_URL, creative, "text/html", "utf-8", null);
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception calling WebView.loadDataWithBaseURL(): " + e);
                }
                return null;
            }
        };

        loadDataWithBaseUrlTask.async();
    }

    @Override
    public View getView(){
        return adView;
    }

    @Override
    public void start() {
        // The latch wait runs on a separate thread so the caller is not blocked, and the WebView
        // work is then posted to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits for up to 1 second for the html page to finish loading.
                    // This is needed before the ad can be started.
                    isOmAdSessionCreatedLatch.await(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Vlog.v(LOG_TAG, "Timed out waiting for OM ad session to be created.  Will proceed to start ad without OM.");
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // This covers the renderer being destroyed between the post and the run.
                        if (isDestroyed.get()) {
                            return;
                        }

                        if (webView != null) {
                            // The WebView is sized to the requested pixel dimensions and centered,
                            // then passed to Util.maximizeAdViewDimensions before startAd() runs.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            webView.setLayoutParams(params);
                            Util.maximizeAdViewDimensions(activity, webView);
                            Util.runJs(webView, "startAd();");
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void pause() {
        Util.runJs(webView, "pauseAd();");
    }

    @Override
    public void resume() {
        // Once didFinishVideo has run, an activity resume no longer calls resumeAd().
        if (!hasVideoEnded.get()) {
            Util.runJs(webView, "resumeAd();");
        }
    }

    @Override
    public void dismiss() {
        // The dismiss script runs first, then DISMISSED is emitted, then the superclass destroy()
        // is called.
        Util.runJs(webView, "dismissAd();");
        onEvent(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
        destroy();
    }

    @JavascriptInterface
    public void onVastAdLoaded(){
        // The flag is set even when the renderer is already destroyed, so a later call is ignored
        // as well.
        if( hasLoaded.getAndSet(true) ){
            return;
        }

        if (isDestroyed.get()) {
            return;
        }

        onEvent(new AdRendererEvent(AdRendererEvent.Type.LOADED));
    }

    @JavascriptInterface
    public void onVastAdFailedToLoad(){
        if( !hasFailedToLoad.getAndSet(true) ){
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.VAST_ERROR));
        }
    }

    @JavascriptInterface
    public void onVastAdStarted(){
        if( hasShown.getAndSet(true) ) {
            return;
        }

        if (isDestroyed.get()) {
            return;
        }

        // RENDERED is emitted at once and VIDEO_STARTED 100 ms later. new Handler() binds to the
        // Looper of the calling thread.
        onEvent(new AdRendererEvent(AdRendererEvent.Type.RENDERED));

        // Sends VIDEO_STARTED event 100 ms later
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onEvent(new AdRendererEvent(AdRendererEvent.Type.VIDEO_STARTED));
            }
        }, 100);
    }

    @JavascriptInterface
    public void onVastAdFailedToStart(){
        if( !hasFailedToShow.getAndSet(true) ){
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER, Reason.VAST_ERROR));
        }
    }

    @JavascriptInterface
    public void didFinishVideo(){
        // This has no once-only guard: each call emits VIDEO_COMPLETED and blocks later resumes.
        hasVideoEnded.set(true);
        onEvent(new AdRendererEvent(AdRendererEvent.Type.VIDEO_COMPLETED));
    }

    @JavascriptInterface
    public void onVastAdDismissed() {
        onEvent(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
        destroy();
    }

    @Override
    public void destroyRenderer() {
        // set flag so we don't fire any new events after this point
        isDestroyed.set(true);
        super.destroy();

        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        activityLifecycleCallbacks = null;

        // The listener is removed by requestId before the field is cleared.
        MraidEventManager.removeListener(requestId, mraidEventListener);
        mraidEventListener = null;

        // View and ad teardown wait 500 ms on the main thread. destroyAd then delays WebView
        // cleanup another 1000 ms, so full cleanup ends about 1500 ms after this call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.removeAllViews();
                    adView = null;
                }

                destroyAd();

                activity = null;
            }
        }, 500);
    }


    @Override
    public void destroyAd() {
        // getAndSet makes repeated calls, such as the delayed call from destroyRenderer, do
        // nothing.
        if (isAdDestroyed.getAndSet(true)) {
            return;
        }

        if (isOmEnabled) {
            OmFacade.destroy(requestId);
        }

        if (webView != null) {
            // The WebView is detached from its parent before the pause and dismiss scripts run.
            // Cleanup waits 1000 ms on the main thread.
            if (webView.getParent() != null) {
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
            }

            Util.runJs(webView, "pauseAd();");
            Util.runJs(webView, "dismissAd();");

            // clean up the web view after a delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.cleanupWebView(webView);
                    webView = null;
                }
            }, 1000);
        }
    }

    private boolean hasRecentUserInteraction() {
        // For example, with the last tap at 10000 and now at 10999, the delta is 999, so the
        // result is true; at 11000 it becomes false.
        long timeDelta = System.currentTimeMillis() - lastTapActionDownTime.get();
        return (timeDelta < 1000L);
    }
}
