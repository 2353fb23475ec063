/*
 * Stand-in for the Fyber Marketplace SDK (Inneractive), which no registry serves.
 * The reasons a stand-in ad request fails.
 */
package com.fyber.inneractive.sdk.external;

/**
 * The library has many more codes, such as NO_FILL.
 */
public enum InneractiveErrorCode {
    SDK_NOT_INITIALIZED,
    INVALID_INPUT
}
