/*
 * Creates custom event instances by reflection from a config's class name, then casts them to the
 * interface for the requested ad type. Each typed method delegates to getCustomEvent, which loads
 * the class, calls a static getInstance factory and returns the result. Reflection failures
 * propagate as the declared checked exceptions. A class of the wrong kind for the type fails at
 * the cast with ClassCastException.
 */
package com.valvonex.sdk.customevent;

import com.valvonex.sdk.ad.AdType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomEventFactory {
    public static CustomEventBanner getCustomEventBanner(
            CustomEventConfig customEventConfig) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        return (CustomEventBanner) getCustomEvent(customEventConfig, AdType.BANNER);
    }

    public static CustomEventInterstitial getCustomEventInterstitial(
            CustomEventConfig customEventConfig) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        return (CustomEventInterstitial) getCustomEvent(customEventConfig, AdType.INTERSTITIAL);
    }

    public static CustomEventDigitalAudio getCustomEventDigitalAudio(
            CustomEventConfig customEventConfig) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        return (CustomEventDigitalAudio) getCustomEvent(customEventConfig, AdType.DIGITAL_AUDIO);
    }

    public static CustomEventNative getCustomEventNative(
            CustomEventConfig customEventConfig) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        return (CustomEventNative) getCustomEvent(customEventConfig, AdType.NATIVE);
    }

    private static CustomEvent getCustomEvent(
            CustomEventConfig customEventConfig,
            AdType adType) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Class customEventClass = null;

        customEventClass = Class.forName(customEventConfig.getClassName());
        if (customEventClass == null) {
            return null;
        }

        Method getInstanceMethod = null;
        try {
            // The two-argument form receives the ad type as well as the data.
            // ValvonexCustomEventBanner declares only getInstance(String), so for it this lookup
            // fails and the catch below makes the call.
            getInstanceMethod = customEventClass.getMethod("getInstance", AdType.class, String.class);
            // invoke with a null receiver works only because getInstance must be static. An
            // exception thrown inside it arrives wrapped in InvocationTargetException.
            return (CustomEvent) getInstanceMethod.invoke(null, adType, customEventConfig.getData());
        }
        catch (NoSuchMethodException e) {
            // customEvent classes are expected to have one of two different getInstance
            // methods. If one does not exist, it tries the other; if neither exist, NoSuchMethodException
            // is thrown to indicate that this class does not have any getInstance methods available.
            getInstanceMethod = customEventClass.getMethod("getInstance", String.class);
            return (CustomEvent) getInstanceMethod.invoke(null, customEventConfig.getData());
        }
    }
}
