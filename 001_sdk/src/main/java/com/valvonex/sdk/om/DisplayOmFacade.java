/*
 * Reports OM measurement for HTML display ads rendered in a WebView. onAdViewReady builds a
 * natively owned session and stores it, with its AdEvents, in the inherited fields. onAdLoaded and
 * onAdShown later send the loaded and impression events through those AdEvents. Each step is
 * handed to Util.runOnUiThread with a 500 ms limit and null fallback, and failures are logged, not
 * thrown. A session that was never created turns later events into debug messages only.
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

public class DisplayOmFacade extends AbstractOmFacade {
    private static final String LOG_TAG = "DisplayOmFacade";

    /**
     * Only the parent's shared script download happens here. No OM session exists until
     * onAdViewReady.
     */
    protected DisplayOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }

    @Override
    protected void onAdViewReady(final View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called");
        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdViewReady() because OM is not active");
            return;
        }

        if (!(adView instanceof WebView)) {
            Vlog.d(LOG_TAG, "Cannot process onAdViewReady() because adView is not a WebView");
            return;
        }

        final Callable<Void> onAdViewReadyCallable = new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Partner partner = Partner.createPartner(partnerName, ValvonexSdk.VERSION);

                    // Sets a display creative whose impression counts from the start of rendering.
                    // Native code owns impressions and no side owns media events. The final false
                    // leaves verification scripts not isolated.
                    AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                            CreativeType.HTML_DISPLAY,
                            ImpressionType.BEGIN_TO_RENDER,
                            Owner.NATIVE,
                            Owner.NONE,
                            false
                    );

                    AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(
                            partner, (WebView) adView, "", ""
                    );

                    // Session creation, view registration, start and AdEvents creation share one
                    // lock. The parent's posted handlers therefore see either no session or one
                    // that is fully set up.
                    synchronized (sessionLock) {
                        adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                        adSession.registerAdView(adView);
                        adSession.start();
                        adEvents = AdEvents.createAdEvents(adSession);
                    }

                    Vlog.v(LOG_TAG, "OM display HTML ad session created");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception creating OM display HTML ad session: " +
                            e.toString());
                }

                return null;
            }
        };

        // Null is the fallback because the callable's result is not used.
        Util.runOnUiThread(
                new FutureTask<>(onAdViewReadyCallable),
                500L, null
        );
    }

    @Override
    public void onAdLoaded(Float skipOffset) { // skipOffset is ignored for display ads
        Vlog.v(LOG_TAG, "onAdLoaded() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdLoaded() because OM is not active");
            return;
        }

        // Needs the AdEvents from onAdViewReady. Calling this before a session exists, or after
        // destroy cleared it, only logs.
        final Callable<Void> onAdLoadedCallable = new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    synchronized (sessionLock) {
                        if (adEvents == null) {
                            Vlog.d(LOG_TAG, "Cannot add OM loaded event because adEvents is null");
                            return null;
                        }

                        adEvents.loaded();
                    }

                    Vlog.v(LOG_TAG, "OM loaded event added");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception adding OM loaded event: " + e.toString());
                }

                return null;
            }
        };

        Util.runOnUiThread(new FutureTask<>(onAdLoadedCallable),500L, null);
    }

    @Override
    public void onAdShown() {
        Vlog.v(LOG_TAG, "onAdShown() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdShown() because OM is not active");
            return;
        }

        final Callable<Void> onAdShownCallable = new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    synchronized (sessionLock) {
                        if (adEvents == null) {
                            Vlog.d(LOG_TAG, "Cannot add OM impression event because adEvents is null");
                            return null;
                        }

                        adEvents.impressionOccurred();
                    }

                    Vlog.v(LOG_TAG, "OM impression event added");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception adding OM impression event: " + e.toString());
                }

                return null;
            }
        };

        Util.runOnUiThread(new FutureTask<>(onAdShownCallable), 500L, null);
    }
}
