/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * The configuration that initialization hands its listener; the custom events only receive it.
 */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    private final String mediationProvider;

    AppLovinSdkConfiguration(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{mediationProvider=" + mediationProvider + "}";
    }
}
