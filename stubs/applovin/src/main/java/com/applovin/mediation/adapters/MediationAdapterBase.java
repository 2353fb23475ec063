/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * The base class of a mediation adapter that MAX, as host, builds with its SDK instance.
 */
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    /**
     * The sdk argument is dropped here; the AppLovin SDK's base class keeps it.
     */
    public MediationAdapterBase(AppLovinSdk sdk) {
        // MAX hands each adapter its SDK instance; the stand-in's adapters need nothing from it.
    }
}
