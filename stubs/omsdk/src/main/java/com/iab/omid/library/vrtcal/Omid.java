/*
 * Stand-in for the IAB Open Measurement SDK (partner build "vrtcal"), which no registry serves.
 * Only the members the SDK calls; it keeps the session state and logs events, it measures nothing.
 */
package com.iab.omid.library.vrtcal;

import android.content.Context;

public final class Omid {
    private static volatile boolean active = false;

    public static boolean isActive() {
        return active;
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }
}
