/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * The ad view formats the custom events ask for.
 */
package com.applovin.mediation;

/**
 * Only two values here; AppLovin's MaxAdFormat is a class with more formats.
 */
public enum MaxAdFormat {
    BANNER,
    MREC
}
