/*
 * Stand-in for the Smaato SDK, which no registry serves.
 * Holds the settings passed to SmaatoSdk.init; only the log level is settable.
 */
package com.smaato.sdk.core;

import com.smaato.sdk.core.log.LogLevel;

public final class Config {
    final LogLevel logLevel;

    private Config(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LogLevel logLevel;

        public Builder setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Config build() {
            return new Config(logLevel);
        }
    }
}
