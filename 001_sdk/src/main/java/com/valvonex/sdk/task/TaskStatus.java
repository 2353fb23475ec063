/*
 * The outcomes a task can end in: success, failure, timeout or cancellation.
 */
package com.valvonex.sdk.task;

public enum TaskStatus {
    OK,
    FAILED,
    TIMED_OUT,
    CANCELED
}
