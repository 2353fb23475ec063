/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * A request for an ad for one spot id.
 */
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdRequest {
    final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }
}
