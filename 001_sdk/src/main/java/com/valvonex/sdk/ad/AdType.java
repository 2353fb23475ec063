/*
 * Ad formats the SDK can request, each mapped to the lowercase string that getValue() returns for
 * the ad server.
 */
package com.valvonex.sdk.ad;

public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    NATIVE("native"),
    DIGITAL_AUDIO("digital_audio");

    private String _value;

    AdType(String value) {
        _value = value;
    }

    /**
     * The value sent to the ad server as device_placement.
     */
    public String getValue() {
        return _value;
    }
}
