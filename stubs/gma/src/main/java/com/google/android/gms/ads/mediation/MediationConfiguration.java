/*
 * Stand-in for Google Mobile Ads, which no registry serves.
 * The server parameters a host gives an adapter at initialization.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

/**
 * Lacks the library's getFormat.
 */
public class MediationConfiguration {
    private final Bundle serverParameters;

    public MediationConfiguration(Bundle serverParameters) {
        this.serverParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
