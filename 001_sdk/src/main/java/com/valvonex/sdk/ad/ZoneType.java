/*
 * Maps each zone type to its lowercase string value and back.
 */
package com.valvonex.sdk.ad;

public enum ZoneType {
    DAAST("daast"),
    DISPLAY("display"),
    VAST("vast");

    private String _value;

    ZoneType(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    /**
     * Linear scan using equals; an unknown or null value returns null.
     */
    public static ZoneType getByValue(String value) {
        for (ZoneType zoneType : ZoneType.values()) {
            if (zoneType.getValue().equals(value)) {
                return zoneType;
            }
        }
        return null;
    }
}
