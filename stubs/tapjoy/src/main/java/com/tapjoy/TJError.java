/*
 * Stand-in for the Tapjoy SDK, which no registry serves.
 * Says why a placement request failed.
 */
package com.tapjoy;

public final class TJError {
    private final String message;

    TJError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "TJError: " + message;
    }
}
