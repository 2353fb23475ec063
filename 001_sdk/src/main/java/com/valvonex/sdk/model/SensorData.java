/*
 * Immutable reading whose values come in as varargs strings. The timestamp is whatever the caller
 * passes; it is not taken at construction.
 */
package com.valvonex.sdk.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One reading of a sensor or device value: what it is, its value(s) and when it was taken (Unix
 * time in milliseconds).
 */
public class SensorData {

    private final SensorType sensorType;
    private final List<String> values;
    private final long timestamp;

    public SensorData(SensorType sensorType, long timestamp, String... values) {
        this.sensorType = sensorType;
        this.timestamp = timestamp;
        // Arrays.asList is backed by the varargs array, and the unmodifiable wrapper blocks writes
        // through getValues().
        this.values = Collections.unmodifiableList(Arrays.asList(values));
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public List<String> getValues() {
        return values;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
