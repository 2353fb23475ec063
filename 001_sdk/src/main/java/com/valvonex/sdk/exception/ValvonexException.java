/*
 * Checked exception pairing a message with a Reason; getReason() lets callers forward that Reason
 * in failure events.
 */
package com.valvonex.sdk.exception;

import com.valvonex.sdk.Reason;

/**
 * Base of the SDK's checked exceptions. Each carries the Reason that is reported to the app.
 */
public class ValvonexException extends Exception {

    private final Reason reason;

    public ValvonexException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
