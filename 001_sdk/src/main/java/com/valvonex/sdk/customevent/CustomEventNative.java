package com.valvonex.sdk.customevent;

import android.content.Context;

import com.valvonex.sdk.ValvonexNativeAd;

import java.util.Map;

public interface CustomEventNative extends CustomEvent {

    /**
     * ValvonexCustomEventNative reads this string as a JSON object whose creative field holds the
     * ad.
     */
    void loadNativeAd(
            Context context,
            CustomEventLoadListener customEventLoadListener,
            String adTag,
            Map<String, Object> localExtras,
            String requestToken);

    void buildNativeAd(ValvonexNativeAd nativeAd);

}
