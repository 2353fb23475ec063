/*
 * Static entry point keyed by ad request id. create picks a facade subclass from the renderer type
 * and stores it in a shared map, and each later callback looks that instance up and forwards to
 * it. Lookups return null while the OM SDK is not active, so every forwarding method then does
 * nothing and injectOmSdk returns the creative untouched. initOmSdk activates the SDK on the main
 * looper, and the active state is cached in an AtomicBoolean once seen true. destroy finishes an
 * instance's session and drops its map entry.
 */
package com.valvonex.sdk.om;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.iab.omid.library.vrtcal.Omid;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidAdRenderer;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OmFacade {
    private static final String LOG_TAG = "OmFacade";

    /**
     * Maps request id to facade instance and is guarded by synchronizing on the map itself.
     * Entries stay until destroy removes them.
     */
    private static final Map<String, AbstractOmFacade> instanceMap = new HashMap<>();
    /**
     * Cached result of Omid.isActive(). Only the callable inside isOmActive writes it.
     */
    private static final AtomicBoolean omActive = new AtomicBoolean(false);

    /**
     * Posts the activation, so this returns before Omid is touched and the call runs on the main
     * thread. The application context is passed instead of the caller's context.
     */
    public static void initOmSdk(final Context context) {
        Vlog.v(LOG_TAG, "initOmSdk() called");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A later call, after activation has taken effect, only logs and does not activate
                // again.
                if (Omid.isActive()) {
                    Vlog.i(LOG_TAG, "OM SDK is already active.  Will not activate again.");
                } else {
                    try {
                        Vlog.v(LOG_TAG, "Attempting to activate OM SDK");
                        Omid.activate(context.getApplicationContext());
                    } catch (Exception e) {
                        Vlog.w(LOG_TAG, "Exception initializing OM SDK: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Requires a non-empty requestId and partnerName and a non-null renderer. An empty omSdkUrl
     * skips the script download, and otherwise constructing the facade may block this thread on
     * that download. MRAID renderers get the display facade, WebView VAST renderers get the video
     * facade, and any other renderer leaves nothing registered. There is no OM-active check here,
     * and a repeated id overwrites the earlier map entry.
     */
    public static void create(String requestId, AdRenderer adRenderer, String partnerName, String omSdkUrl) {
        Vlog.v(LOG_TAG, "create() called with requestId=" + requestId + ", partnerName=" + partnerName +
                ", omSdkUrl=" + omSdkUrl);

        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(partnerName) || adRenderer == null) {
            Vlog.d(LOG_TAG, "Cannot create OmFacade instance because a required parameter is null");
            return;
        }

        AbstractOmFacade instance = null;

        if (adRenderer instanceof MraidAdRenderer) {
            instance = new DisplayOmFacade(partnerName, omSdkUrl);
        } else if (adRenderer instanceof WebViewVastAdRenderer) {
            instance = new WebViewVideoOmFacade(partnerName, omSdkUrl);
        } else {
            Vlog.d(LOG_TAG, "Cannot create OmFacade instance because the renderer type " +
                    adRenderer.getClass().getName() + " is unknown to OmFacade");
        }

        if (instance != null) {
            synchronized (instanceMap) {
                instanceMap.put(requestId, instance);
            }
        }
    }

    /**
     * Returns the creative unchanged when OM is inactive or no facade is registered for the id.
     */
    public static String injectOmSdk(String requestId, String creative) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            return instance.injectOmSdk(creative);
        } else {
            return creative;
        }
    }

    public static void onAdViewReady(String requestId, View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called with requestId=" + requestId);

        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdViewReady(adView);
        }
    }

    /**
     * skipOffset is passed through as given, possibly null. The display facade ignores it and the
     * video facade's onAdLoaded does nothing.
     */
    public static void onAdLoaded(String requestId, Float skipOffset) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdLoaded(skipOffset);
        }
    }

    public static void onAdShown(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdShown();
        }
    }

    /**
     * create only builds the display and WebView video facades, and neither overrides the video
     * callbacks. This and the video forwarders below therefore reach empty bodies.
     */
    public static void onVideoStarted(String requestId, float durationSec, float volume) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoStarted(durationSec, volume);
        }
    }

    public static void onVideoFirstQuartile(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoFirstQuartile();
        }
    }

    public static void onVideoMidpoint(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoMidpoint();
        }
    }

    public static void onVideoThirdQuartile(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoThirdQuartile();
        }
    }

    public static void onVideoComplete(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoComplete();
        }
    }

    public static void onVideoPausedByUser(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoPausedByUser();
        }
    }

    public static void onVideoResumedByUser(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoResumedByUser();
        }
    }

    public static void onVideoPausedDueToBuffering(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoPausedDueToBuffering();
        }
    }

    public static void onVideoResumedAfterBuffering(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoResumedAfterBuffering();
        }
    }

    public static void onVideoVolumeChange(String requestId, float volume) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoVolumeChange(volume);
        }
    }

    public static void onVideoSkipped(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoSkipped();
        }
    }

    /**
     * The close-button and view-change forwarders pass the view to the parent's posted handlers,
     * which act only once a session exists.
     */
    public static void onCloseButtonAdded(String requestId, View closeButton) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onCloseButtonAdded(closeButton);
        }
    }

    public static void onCloseButtonRemoved(String requestId, View closeButton) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onCloseButtonRemoved(closeButton);
        }
    }

    public static void onAdSizeChanged(String requestId, View adView) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdSizeChanged(adView);
        }
    }

    public static void onAdViewReplaced(String requestId, View adView) {
        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdViewReplaced(adView);
        }
    }

    /**
     * An unknown id also yields null. create never stores a null or empty id.
     */
    public static AbstractOmFacade getInstance(String requestId) {
        // No instance is handed out while the OM SDK is not active
        if (!isOmActive()) {
            return null;
        }

        synchronized (instanceMap) {
            return instanceMap.get(requestId);
        }
    }

    /**
     * The instance's own destroy runs only when OM is active, but the map entry is removed either
     * way. An unknown id removes nothing.
     */
    public static void destroy(String requestId) {
        Vlog.v(LOG_TAG, "destroy() called");

        AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.destroy();
        }

        synchronized (instanceMap) {
            instanceMap.remove(requestId);
        }
    }

    /**
     * While the flag is false, Omid.isActive() is asked on the UI thread through
     * Util.runOnUiThread, with a 100 ms limit and false as the fallback argument. Callers keep
     * returning early until activation from initOmSdk has taken effect.
     */
    protected static boolean isOmActive() {
        // No need to continuously ask the SDK if it is active
        if (omActive.get()) {
            return true;
        }

        final Callable<Boolean> isOmActiveCallable = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stores the fresh answer, so a true result makes every later check take the fast
                // path above.
                omActive.set(Omid.isActive());
                if (!omActive.get()) {
                    Vlog.v(LOG_TAG, "OM is not active");
                }

                return omActive.get();
            }
        };

        return Util.runOnUiThread(new FutureTask<>(isOmActiveCallable), 100L, false);
    }
}
