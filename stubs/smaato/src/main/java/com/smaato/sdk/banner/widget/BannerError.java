/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * The reasons a stand-in banner load fails.
 */
package com.smaato.sdk.banner.widget;

public enum BannerError {
    SDK_NOT_INITIALIZED,
    INVALID_REQUEST
}
