/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * Only the log level the custom event sets.
 */
package com.smaato.sdk.core.log;

public enum LogLevel {
    DEBUG
}
