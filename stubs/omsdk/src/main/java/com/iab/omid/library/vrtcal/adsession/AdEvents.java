/*
 * Stand-in for the IAB Open Measurement SDK (partner build "vrtcal"), which no registry serves.
 * Only the members the SDK calls; it keeps the session state and logs events, it measures nothing.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.util.Log;

public final class AdEvents {
    private static final String LOG_TAG = "OmidStandIn";

    private final AdSession adSession;
    private boolean loaded;
    private boolean impression;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void loaded() {
        checkOpen();
        if (loaded) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }
        loaded = true;
        Log.i(LOG_TAG, "loaded");
    }

    public void impressionOccurred() {
        checkOpen();
        if (adSession.configuration.impressionOwner != Owner.NATIVE) {
            throw new IllegalStateException("Impression event is not owned by the native layer");
        }
        if (!impression) {
            impression = true;
            Log.i(LOG_TAG, "impression occurred");
        }
    }

    private void checkOpen() {
        if (!adSession.started || adSession.finished) {
            throw new IllegalStateException("AdSession is not started or already finished");
        }
    }
}
