/*
 * Keeps the OM session state used by each ad-type facade, and one OM JavaScript SDK script shared
 * by all of them. A constructor fetches that script over HTTP under a static lock, and injectOmSdk
 * later splices the cached text into creative HTML. Subclasses create adSession and adEvents in
 * onAdViewReady. The close-button, resize, replace and destroy handlers here post work to the main
 * looper and touch the session only under sessionLock, logging and skipping when it is still null.
 * The injection, close-button and view-registration paths first check OmFacade.isOmActive() and do
 * nothing when OM is off.
 */
package com.valvonex.sdk.om;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.iab.omid.library.vrtcal.ScriptInjector;
import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.FriendlyObstructionPurpose;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class AbstractOmFacade extends OmFacade {
    private static final String LOG_TAG = "AbstractOmFacade";

    // The OM JS SDK is downloaded once per distinct URL and shared by all instances
    private static String lastOmSdkUrl = "";
    /**
     * Script text read by injectOmSdk and getLastOmSdk. It stays empty until a download succeeds,
     * and while it is empty injection returns the creative unchanged.
     */
    private static String lastOmSdk = "";
    /**
     * Makes the compare-and-download step in constructors one at a time. A second constructor with
     * the same new URL waits, then sees it cached if the first fetch succeeded.
     */
    private static final Object omSdkDownloadLock = new Object();

    /**
     * Guards adSession and adEvents. Subclasses assign them inside UI-thread callables, and the
     * runnables posted here read or clear them.
     */
    protected final Object sessionLock = new Object();
    protected String partnerName = null;
    /**
     * Null until a subclass's onAdViewReady succeeds, and null again after destroy runs. Every use
     * in this class checks for null under sessionLock.
     */
    protected AdSession adSession = null;
    protected AdEvents adEvents = null;

    /**
     * An empty or null URL, or one equal to the cached URL, skips the request entirely. Otherwise
     * the constructor waits for the task result while holding the static lock, so other
     * constructors queue behind it.
     */
    protected AbstractOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        this.partnerName = partnerName;

        synchronized (omSdkDownloadLock) {
            if (!TextUtils.isEmpty(omSdkUrl) && !omSdkUrl.equals(lastOmSdkUrl)) {
                final HttpTask httpTask = new HttpTask(omSdkUrl, HttpTask.RequestMethod.GET, null, null);

                // The OM SDK is downloaded synchronously, so the caller blocks until it is done
                httpTask.withTimeout(3000L); // don't block too long
                httpTask.run();

                TaskResult<String> taskResult = httpTask.waitForResult();
                httpTask.destroy();

                // On failure only a debug log is written and the previous URL and script stay in
                // place. Later injections therefore still use any script fetched successfully
                // before.
                if (taskResult.isOk()) {
                    lastOmSdkUrl = omSdkUrl;
                    lastOmSdk = taskResult.getValue();
                } else {
                    Vlog.d(LOG_TAG, "Unable to download OM JS SDK from " + omSdkUrl + ": " +
                            taskResult.getMessage());
                }
            }
        }
    }

    /**
     * Returns the creative unchanged when OM is inactive, when no script is cached, or when
     * injection throws. Otherwise it returns the HTML produced by ScriptInjector with the cached
     * script placed inside.
     */
    protected String injectOmSdk(String creative) {
        Vlog.v(LOG_TAG, "injectOmSdk() called");
        String retVal = creative;

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot inject OM SDK because OM is not active.  Returning creative " +
                    "unmodified.");
            return retVal;
        }

        // Reads the static script when the callable runs rather than when it is built, so a
        // download that finished from another instance is picked up.
        final Callable<String> injectOmCallable = new Callable<String>() {
            @Override
            public String call() {
                String retVal = creative;

                if (TextUtils.isEmpty(lastOmSdk)) {
                    Vlog.d(LOG_TAG, "Cannot inject OM SDK because it has not been downloaded.  " +
                            "Returning creative unmodified.");
                    return retVal;
                }

                try {
                    retVal = ScriptInjector.injectScriptContentIntoHtml(lastOmSdk, creative);
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception injecting OM SDK: " + e.toString() + ".  Returning " +
                            "creative unmodified.");
                }

                return retVal;
            }
        };

        // Hands the task to Util.runOnUiThread with a 200 ms limit and the unmodified creative as
        // the fallback argument.
        retVal = Util.runOnUiThread(new FutureTask<>(injectOmCallable), 200L, retVal);

        return retVal;
    }

    /**
     * Subclasses build and start adSession and adEvents here. The close-button and
     * view-registration handlers below only act once this has succeeded.
     */
    protected abstract void onAdViewReady(View adView);

    /**
     * Each implementation decides what to report. The display facade ignores skipOffset, and the
     * WebView video facade does nothing here.
     */
    protected abstract void onAdLoaded(Float skipOffset);
    protected abstract void onAdShown();

    /**
     * The video callbacks default to empty bodies so a subclass overrides only the ones it
     * reports. DisplayOmFacade and WebViewVideoOmFacade override none of them.
     */
    protected void onVideoStarted(float durationSec, float volume) {
    }
    protected void onVideoFirstQuartile() {
    }
    protected void onVideoMidpoint() {
    }
    protected void onVideoThirdQuartile() {
    }
    protected void onVideoComplete() {
    }
    protected void onVideoPausedByUser() {
    }
    protected void onVideoResumedByUser() {
    }
    protected void onVideoPausedDueToBuffering() {
    }
    protected void onVideoResumedAfterBuffering() {
    }
    protected void onVideoVolumeChange(float volume) {
    }
    protected void onVideoSkipped() {
    }

    /**
     * Posts to the main looper so the OM session is touched from the UI thread. If the session
     * does not exist yet or was already finished, the obstruction is dropped with a debug log and
     * not retried.
     */
    protected void onCloseButtonAdded(View closeButton) {
        Vlog.v(LOG_TAG, "onCloseButtonAdded() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onCloseButtonAdded() because OM is not active");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Vlog.d(LOG_TAG, "Cannot add OM friendly obstruction view because " +
                                    "adSession is null");
                            return;
                        }

                        // Registers the close button as a CLOSE_AD friendly obstruction so OM does
                        // not treat it as covering the ad.
                        adSession.addFriendlyObstruction(
                                closeButton,
                                FriendlyObstructionPurpose.CLOSE_AD,
                                "Close button overlay"
                        );
                    }
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception adding OM friendly obstruction view: " + e.toString());
                }
            }
        });
    }

    /**
     * Follows onCloseButtonAdded: the same active check, posting and null handling, then the view
     * is taken off the obstruction list.
     */
    protected void onCloseButtonRemoved(View closeButton) {
        Vlog.v(LOG_TAG, "onCloseButtonRemoved() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onCloseButtonRemoved() because OM is not active");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Vlog.d(LOG_TAG, "Cannot remove OM friendly obstruction view because " +
                                    "ad session is null");
                            return;
                        }

                        adSession.removeFriendlyObstruction(closeButton);
                    }
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception removing OM friendly obstruction view: " +
                            e.toString());
                }
            }
        });
    }

    /**
     * Re-registers the view with the live session so OM measures the view at its new size.
     */
    protected void onAdSizeChanged(View adView) {
        Vlog.v(LOG_TAG, "onAdSizeChanged() called");
        registerAdView(adView);
    }

    protected void onAdViewReplaced(View adView) {
        Vlog.v(LOG_TAG, "onAdViewReplaced() called");
        registerAdView(adView);
    }

    /**
     * Returns the shared static script, which is empty until some download has succeeded.
     */
    protected String getLastOmSdk() {
        return lastOmSdk;
    }

    /**
     * Unlike the other handlers this runs without an OM-active check. adEvents is cleared and the
     * session finished inside one locked block, so no posted handler sees a finished session that
     * is still non-null.
     */
    protected void destroy() {
        Vlog.v(LOG_TAG, "destroy() called");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (sessionLock) {
                    adEvents = null;

                    if (adSession != null) {
                        adSession.finish();
                        adSession = null;

                        Vlog.v(LOG_TAG, "OM adSession finished");
                    }
                }
            }
        });
    }

    /**
     * Shared by onAdSizeChanged and onAdViewReplaced. Exceptions from the OM call are logged at
     * debug level and swallowed inside the posted runnable.
     */
    private void registerAdView(final View adView) {
        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process registerAdView() because OM is not active");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Vlog.d(LOG_TAG, "Cannot register ad view with OM because adSession " +
                                    "is null");
                            return;
                        }

                        adSession.registerAdView(adView);
                    }
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception registering ad view with OM: " + e.toString());
                }
            }
        });
    }

}
