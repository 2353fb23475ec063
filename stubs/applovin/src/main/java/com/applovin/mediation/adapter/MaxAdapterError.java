/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * The errors an adapter reports to MAX, as host.
 */
package com.applovin.mediation.adapter;

/**
 * Two constants, with no code or message; the AppLovin SDK's MaxAdapterError has many more
 * constants.
 */
public final class MaxAdapterError {
    public static final MaxAdapterError NO_FILL = new MaxAdapterError("NO_FILL");
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError("INVALID_CONFIGURATION");

    private final String name;

    private MaxAdapterError(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{" + name + "}";
    }
}
