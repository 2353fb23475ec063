/*
 * Receives events for a ValvonexDigitalAudio ad; every callback is an empty default, so a subclass
 * overrides only those it needs.
 */
package com.valvonex.sdk;

public abstract class ValvonexDigitalAudioListener {

    public void onAdLoaded(ValvonexDigitalAudio ad) {}
    /**
     * Both failure callbacks also pass the Reason.
     */
    public void onAdFailedToLoad(ValvonexDigitalAudio ad, Reason reason) {}

    public void onAdStarted(ValvonexDigitalAudio ad) {}
    public void onAdFailedToStart(ValvonexDigitalAudio ad, Reason reason) {}

    public void onAdClicked(ValvonexDigitalAudio ad) {}

    public void onAdAudioStarted(ValvonexDigitalAudio ad) {}
    public void onAdAudioCompleted(ValvonexDigitalAudio ad) {}

    public void onAdDismissed(ValvonexDigitalAudio ad) {}
}
