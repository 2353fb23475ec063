/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * Only the interval the custom event sets; the stand-in never reloads by itself.
 */
package com.smaato.sdk.banner.ad;

public enum AutoReloadInterval {
    DISABLED
}
