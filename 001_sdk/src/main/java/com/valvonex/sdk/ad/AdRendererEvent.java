/*
 * Immutable value that a renderer passes to AdRendererListener.onEvent. It holds the kind of event
 * and, for the failure kinds, the Reason behind it.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;

/**
 * An event that a renderer reports to its listener. Failures carry a reason; other events none.
 */
public class AdRendererEvent {

    public enum Type {
        LOADED,
        FAILED_TO_LOAD,
        RENDERED,
        FAILED_TO_RENDER,
        CLICKED,
        EXPANDED,
        COLLAPSED,
        VIDEO_STARTED,
        VIDEO_COMPLETED,
        DISMISSED
    }

    private final Type type;
    private final Reason reason;

    /**
     * Events without a cause get a null reason, so getReason() returns null for them.
     */
    public AdRendererEvent(Type type) {
        this(type, null);
    }

    public AdRendererEvent(Type type, Reason reason) {
        this.type = type;
        this.reason = reason;
    }

    public Type getType() {
        return type;
    }

    public Reason getReason() {
        return reason;
    }
}
