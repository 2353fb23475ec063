/*
 * Stand-in for the AppLovin SDK (AppLovin MAX), which the build takes from no registry.
 * The error a failed load or show hands the listener: a message saying what was missing.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxError;

final class StandInError implements MaxError {
    private final String message;

    StandInError(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxError{message=" + message + "}";
    }
}
