/*
 * Stand-in for the IAB Open Measurement SDK (partner build "vrtcal"), which no registry serves.
 * Only the members the SDK calls; it keeps the session state and logs events, it measures nothing.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.util.Log;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Session state lives only in these fields, which AdEvents reads directly; the views and
 * obstructions are stored but never reported to scripts in the ad's web view, as the real OM SDK
 * reports them.
 */
public final class AdSession {
    private static final String LOG_TAG = "OmidStandIn";

    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    final Map<View, FriendlyObstructionPurpose> friendlyObstructions = new LinkedHashMap<>();
    View adView;
    boolean started;
    boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
        this.adView = context.webView;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.vrtcal.Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = view;
        }
    }

    public void start() {
        if (!finished && !started) {
            started = true;
            Log.i(LOG_TAG, "session started: " + configuration.creativeType + " by " + context.partner.name);
        }
    }

    public void finish() {
        if (!finished) {
            finished = true;
            friendlyObstructions.clear();
            Log.i(LOG_TAG, "session finished");
        }
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (!finished) {
            // The detailed reason is dropped here, whereas the real SDK keeps it with the
            // obstruction.
            friendlyObstructions.put(view, purpose);
        }
    }

    public void removeFriendlyObstruction(View view) {
        if (!finished) {
            friendlyObstructions.remove(view);
        }
    }
}
