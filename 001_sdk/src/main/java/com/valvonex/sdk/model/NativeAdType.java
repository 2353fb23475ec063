/*
 * Maps the lowercase wire strings for native ad formats to enum constants.
 */
package com.valvonex.sdk.model;

public enum NativeAdType {
    IMAGE_LISTING_BASED("image_listing_based"),
    ICON_LISTING_BASED("icon_listing_based"),
    VIDEO("video");

    private String value;

    NativeAdType(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match against each constant's string; returns null when nothing
     * matches, including for a null argument.
     */
    public static NativeAdType findByValue(String value) {
        NativeAdType retVal = null;
        for (NativeAdType nativeAdType : values()) {
            if (nativeAdType.value.equals(value)) {
                retVal = nativeAdType;
                break;
            }
        }
        return retVal;
    }
}
