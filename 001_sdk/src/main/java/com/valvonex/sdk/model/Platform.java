/*
 * Fixed choice between a native app and one built on Unity.
 */
package com.valvonex.sdk.model;

/**
 * The platform the app is built on: NATIVE unless a platform bridge reports another.
 */
public enum Platform {
    NATIVE,
    UNITY
}
