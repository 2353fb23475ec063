/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * The ad a load hands the listener: it names its ad unit and format, and nothing more.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;

final class StandInAd implements MaxAd {
    private final String adUnitId;
    private final String format;

    StandInAd(String adUnitId, String format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format + "}";
    }
}
