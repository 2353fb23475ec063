/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * The banner sizes the custom event picks from.
 */
package com.smaato.sdk.banner.ad;

public enum BannerAdSize {
    XX_LARGE_320x50,
    LEADERBOARD_728x90,
    MEDIUM_RECTANGLE_300x250,
    SKYSCRAPER_120x600
}
