/*
 * Sets up OM measurement for VAST video rendered inside a WebView, where JavaScript in the page
 * owns the events. onAdViewReady creates and starts the session on the UI thread. It stores the
 * session and its AdEvents in the inherited fields for the parent's close-button, resize and
 * destroy handling. The native loaded and shown hooks are empty and the parent's video callbacks
 * are not overridden, so native code sends no events for these ads.
 */
package com.valvonex.sdk.om;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.AdSessionConfiguration;
import com.iab.omid.library.vrtcal.adsession.AdSessionContext;
import com.iab.omid.library.vrtcal.adsession.CreativeType;
import com.iab.omid.library.vrtcal.adsession.ImpressionType;
import com.iab.omid.library.vrtcal.adsession.Owner;
import com.iab.omid.library.vrtcal.adsession.Partner;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class WebViewVideoOmFacade extends AbstractOmFacade {
    private static final String LOG_TAG = "WebViewVideoOmFacade";

    protected WebViewVideoOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }

    @Override
    public void onAdViewReady(final View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdViewReady() because OM SDK is not active");
            return;
        }


        // The HTML session context needs a WebView, so any other view ends the call with a debug
        // log.
        if (!(adView instanceof WebView)) {
            Vlog.d(LOG_TAG, "Cannot process onAdViewReady() because adView is not a WebView");
            return;
        }

        final Callable<Void> onAdViewReadyCallable = new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Partner partner = Partner.createPartner(partnerName, ValvonexSdk.VERSION);

                    // Leaves creative and impression types to JavaScript, and makes JavaScript the
                    // owner of both impression and media events. The script in the page reports
                    // them instead of native code. Verification scripts are not isolated.
                    AdSessionConfiguration adSessionConfiguration =
                            AdSessionConfiguration.createAdSessionConfiguration(
                                    CreativeType.DEFINED_BY_JAVASCRIPT,
                                    ImpressionType.DEFINED_BY_JAVASCRIPT,
                                    Owner.JAVASCRIPT,
                                    Owner.JAVASCRIPT,
                                    false
                            );

                    AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(
                            partner, (WebView) adView, "", ""
                    );

                    // Creation, registration, AdEvents creation and start share one lock. The
                    // parent's posted handlers therefore see either no session or the complete
                    // one.
                    synchronized (sessionLock) {
                        adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                        adSession.registerAdView(adView);
                        adEvents = AdEvents.createAdEvents(adSession);
                        adSession.start();
                    }

                    Vlog.v(LOG_TAG, "OM WebView video ad session created and started");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception creating OM WebView video ad session: " + e.toString());
                }

                return null;
            }
        };

        // Handed to Util.runOnUiThread with a 500 ms limit and null fallback. Exceptions inside
        // the callable are already logged.
        Util.runOnUiThread(
                new FutureTask<>(onAdViewReadyCallable),
                500L, null
        );
    }

    /**
     * Nothing is sent natively because the session configuration gives impression ownership to
     * JavaScript.
     */
    @Override
    public void onAdLoaded(Float skipOffset) {
        // No-op for WebView video ads
    }

    /**
     * The impression is left to the page's JavaScript, matching the JavaScript impression owner
     * set in onAdViewReady.
     */
    @Override
    protected void onAdShown() {
        // No-op for WebView video ads
    }
}
