/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * What MAX, as host, hands an adapter's load and show calls: the server parameters of the network
 * entry, the third-party placement id, and the local extras the app set on its MAX ad.
 */
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A class here, which copies extras into an unmodifiable map and turns a null Bundle into an empty
 * one; in the AppLovin SDK it is an interface.
 */
public final class MaxAdapterResponseParameters {
    private final Bundle serverParameters;
    private final String thirdPartyAdPlacementId;
    private final Map<String, Object> localExtraParameters;

    public MaxAdapterResponseParameters(Bundle serverParameters, String thirdPartyAdPlacementId, Map<String, Object> localExtraParameters) {
        this.serverParameters = serverParameters != null ? serverParameters : new Bundle();
        this.thirdPartyAdPlacementId = thirdPartyAdPlacementId;
        this.localExtraParameters = localExtraParameters != null
                ? Collections.unmodifiableMap(new HashMap<>(localExtraParameters))
                : Collections.<String, Object>emptyMap();
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public String getThirdPartyAdPlacementId() {
        return thirdPartyAdPlacementId;
    }

    public Map<String, Object> getLocalExtraParameters() {
        return localExtraParameters;
    }
}
