/*
 * Tracks which custom event instances are currently claimed, using one static set shared across
 * the process and locked on every access. reserve returns false for null or for an event already
 * in the set, so only one caller can claim an instance. Membership follows the events' equals and
 * hashCode.
 */
package com.valvonex.sdk.customevent;

import java.util.HashSet;
import java.util.Set;

public class CustomEventReservationManager {

    private static final Set<CustomEvent> reservedCustomEvents = new HashSet<>();

    public static boolean isReserved(CustomEvent customEvent) {
        if (customEvent == null) {
            return false;
        }

        synchronized (reservedCustomEvents) {
            return reservedCustomEvents.contains(customEvent);
        }
    }

    public static boolean reserve(CustomEvent customEvent) {
        if (customEvent == null) {
            return false;
        }

        synchronized (reservedCustomEvents) {
            return reservedCustomEvents.add(customEvent);
        }
    }

    public static void unreserve(CustomEvent customEvent) {
        if (customEvent == null) {
            return;
        }

        synchronized (reservedCustomEvents) {
            reservedCustomEvents.remove(customEvent);
        }
    }
}
