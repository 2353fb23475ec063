/*
 * Exception that always carries Reason.INVALID_STATE plus the caller's message.
 */
package com.valvonex.sdk.exception;

import com.valvonex.sdk.Reason;

public class AdLifeCycleException extends ValvonexException {

    public AdLifeCycleException(String message) {
        super(Reason.INVALID_STATE, message);
    }
}
