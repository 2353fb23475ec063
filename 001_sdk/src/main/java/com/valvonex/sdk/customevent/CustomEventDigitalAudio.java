/*
 * Digital audio custom event. loadDigitalAudioAd reports through a CustomEventLoadListener;
 * startDigitalAudioAd then plays the ad inside the given ViewGroup, which DigitalAudioAdController
 * passes as its ValvonexDigitalAudio view.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public interface CustomEventDigitalAudio extends CustomEvent {
    void loadDigitalAudioAd(Context context, CustomEventLoadListener customEventLoadListener, String customEventData,
            Map<String, Object> localExtras, String requestToken);

    void startDigitalAudioAd(ViewGroup container, CustomEventShowListener customEventShowListener);
}
