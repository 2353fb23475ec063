/*
 * Provides a layout view that hosts one digital audio ad, backed by a DigitalAudioAdController
 * created with a requestId that stays the same for the life of this object. setAdListener wraps
 * the app's listener and hands the wrapper to the controller. The wrapper destroys this view after
 * a failed load, a failed start or a dismissal. loadAd and startAd check state and then delegate
 * under a lock. destroy marks the view at once and posts the controller and view teardown to the
 * main thread.
 */
package com.valvonex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvonex.sdk.ad.DigitalAudioAdController;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ValvonexDigitalAudio extends RelativeLayout {

    private static final String LOG_TAG = "ValvonexDigitalAudio";

    private ValvonexDigitalAudioListener adListener = null;
    private DigitalAudioAdController adController;
    private final Object lock = new Object();
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private Map<String, Object> localExtras = new HashMap<>();
    /**
     * Unlike the banner, this id is assigned once and never regenerated, since init runs only from
     * the constructors.
     */
    private String requestId = UUID.randomUUID().toString();

    public ValvonexDigitalAudio(@NonNull Context context) {
        super(context);
        init();
    }

    public ValvonexDigitalAudio(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        this.adController = new DigitalAudioAdController(this, requestId);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Call this before loading. The controller receives only the wrapper, and only while it
     * exists, so a listener set after destroy has run is never passed on.
     */
    public ValvonexDigitalAudio setAdListener(ValvonexDigitalAudioListener aAdListener) {
        adListener = new ValvonexDigitalAudioListener() {
            @Override
            public void onAdLoaded(ValvonexDigitalAudio ad) {
                SdkEventHandler.adLoaded(aAdListener, ad);
            }

            @Override
            public void onAdFailedToLoad(ValvonexDigitalAudio ad, Reason reason) {
                SdkEventHandler.adFailedToLoad(aAdListener, ad, reason, 0);
                // A failed load destroys the view, so a new instance is needed to try again.
                destroy();
            }

            @Override
            public void onAdStarted(ValvonexDigitalAudio ad) {
                SdkEventHandler.adStarted(aAdListener, ad);
            }

            @Override
            public void onAdFailedToStart(ValvonexDigitalAudio ad, Reason reason) {
                SdkEventHandler.adFailedToStart(aAdListener, ad, reason);
                destroy();
            }

            @Override
            public void onAdClicked(ValvonexDigitalAudio ad) {
                SdkEventHandler.adClicked(aAdListener, ad);
            }

            @Override
            public void onAdAudioStarted(ValvonexDigitalAudio ad) {
                SdkEventHandler.adAudioStarted(aAdListener, ad);
            }

            @Override
            public void onAdAudioCompleted(ValvonexDigitalAudio ad) {
                SdkEventHandler.adAudioCompleted(aAdListener, ad);
            }

            @Override
            public void onAdDismissed(ValvonexDigitalAudio ad) {
                SdkEventHandler.adDismissed(aAdListener, ad);
                destroy();
            }
        };
        if (adController != null) {
            adController.setAdListener(this.adListener);
        }
        return this;
    }

    public ValvonexDigitalAudio setLocalExtras(Map<String, Object> localExtras) {
        if (localExtras != null) {
            this.localExtras = localExtras;
        }
        return this;
    }

    /**
     * A destroyed flag fails without teardown. A disabled SDK or low resources report the failure
     * and then destroy the view.
     */
    public void loadAd(int zoneId) {
        Vlog.v(LOG_TAG, "Loading digital audio with zone ID " + zoneId);
        if (isDestroyed.get()) {
            Vlog.w(LOG_TAG, "Cannot load because it has already been destroyed");
            SdkEventHandler.adFailedToLoad(adListener, this, Reason.INVALID_STATE);
            return;
        }
        if (Config.getSdkDisabled()) {
            Vlog.w(LOG_TAG, "Cannot load digital audio because SDK is disabled");
            SdkEventHandler.adFailedToLoad(adListener, this, Reason.SDK_DISABLED);
            destroy();
            return;
        }
        if (Util.lowResources()) {
            Vlog.w(LOG_TAG, "Cannot load digital audio because app is low on resources");
            SdkEventHandler.adFailedToLoad(adListener, this, Reason.LOW_RESOURCES);
            destroy();
            return;
        }

        synchronized (lock) {
            // The controller can be null after destroy's posted teardown, and the lock keeps that
            // teardown from running in the middle of this call.
            if (adController != null) {
                adController.loadAd(zoneId, localExtras);
            } else {
                Vlog.w(LOG_TAG, "Cannot load ad because it is already destroyed");
                SdkEventHandler.adFailedToLoad(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    /**
     * Only a resource check runs here; a destroyed view is caught only after teardown has nulled
     * the controller.
     */
    public void startAd() {
        if (Util.lowResources()) {
            Vlog.w(LOG_TAG, "Cannot start digital audio because app is low on resources");
            SdkEventHandler.adFailedToStart(adListener, this, Reason.LOW_RESOURCES);
            destroy();
            return;
        }
        synchronized (lock) {
            if (adController != null) {
                adController.startAd();
            } else {
                Vlog.w(LOG_TAG, "Cannot show ad because it has already been destroyed");
                SdkEventHandler.adFailedToStart(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    public void destroy() {
        // The flag is visible to loadAd at once, even though the controller stays alive until the
        // posted teardown runs.
        isDestroyed.set(true);
        Vlog.v(LOG_TAG, "Destroying ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                synchronized (lock) {
                    // The listener is cleared under the same lock as the controller, so callers
                    // holding the lock see both cleared together.
                    adListener = null;
                    if (adController != null) {
                        adController.destroy();
                        adController = null;
                    }
                }
                if (getParent() != null && getParent() instanceof ViewGroup) {
                    ((ViewGroup)getParent()).removeView(ValvonexDigitalAudio.this);
                }
            }
        });
    }

}
