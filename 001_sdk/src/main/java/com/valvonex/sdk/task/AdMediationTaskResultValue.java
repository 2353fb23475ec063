/*
 * Value the mediation task returns: the CustomEvent that loaded, the CustomEventConfig it came
 * from, and the configs that were tried. DigitalAudioAdController casts getCustomEvent() to the
 * kind it starts and keeps the config for its tracking URLs.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.customevent.CustomEvent;
import com.valvonex.sdk.customevent.CustomEventConfig;

import java.util.List;

/**
 * The custom event that loaded, its config, and every config the mediation attempted. The list is
 * kept by reference, so entries added by the mediator later are seen too.
 */
public class AdMediationTaskResultValue {

    /**
     * Typed as the base CustomEvent so that one value class serves every ad type; callers cast to
     * the kind they asked for.
     */
    private final CustomEvent customEvent;
    private final CustomEventConfig customEventConfig;
    private final List<CustomEventConfig> attemptedCustomEventConfigs;

    public AdMediationTaskResultValue(CustomEvent customEvent, CustomEventConfig customEventConfig,
                                      List<CustomEventConfig> attemptedCustomEventConfigs) {
        this.customEvent = customEvent;
        this.customEventConfig = customEventConfig;
        this.attemptedCustomEventConfigs = attemptedCustomEventConfigs;
    }

    public CustomEvent getCustomEvent() {
        return customEvent;
    }

    public CustomEventConfig getCustomEventConfig() {
        return customEventConfig;
    }

    public List<CustomEventConfig> getAttemptedCustomEventConfigs() {
        return attemptedCustomEventConfigs;
    }
}
