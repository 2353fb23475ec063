/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * What MAX, as host, hands an adapter's initialize(): the server parameters of the network entry.
 */
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

/**
 * A class here; an interface in the AppLovin SDK.
 */
public final class MaxAdapterInitializationParameters {
    private final Bundle serverParameters;

    public MaxAdapterInitializationParameters(Bundle serverParameters) {
        this.serverParameters = serverParameters != null ? serverParameters : new Bundle();
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
