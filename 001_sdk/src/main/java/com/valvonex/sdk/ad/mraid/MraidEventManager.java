/*
 * Keeps a process-wide static registry that maps each ad request id to the listeners registered
 * for it. Registration creates the list for an id on first use, and removal leaves the list in the
 * map even once it is empty. Each fire method looks up a copy of the list for the given id and
 * calls one hook on every listener in registration order, on the caller's thread. The map is only
 * touched under its own lock, so registration and firing can come from different threads. A
 * request id with no registrations makes every fire call a no-op.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MraidEventManager {

    /**
     * Each list keeps insertion order and may hold the same listener more than once.
     */
    private static Map<String, List<MraidEventListener>> listeners = new HashMap<String, List<MraidEventListener>>();

    /**
     * Adding the same listener twice makes it receive every event twice.
     */
    public static void addListener(String requestId, MraidEventListener mraidEventListener) {
        synchronized (listeners) {
            if (listeners.get(requestId) == null) {
                listeners.put(requestId, new ArrayList<MraidEventListener>());
            }

            listeners.get(requestId).add(mraidEventListener);
        }
    }

    /**
     * ArrayList.remove drops only the first matching occurrence, and an unknown request id or an
     * unregistered listener is ignored.
     */
    public static void removeListener(String requestId, MraidEventListener mraidEventListener) {
        synchronized (listeners) {
            if (listeners.get(requestId) == null) {
                return;
            }

            listeners.get(requestId).remove(mraidEventListener);
        }
    }

    /**
     * A listener removed by an earlier callback in this loop still receives the event, because the
     * copy was taken before the loop started.
     */
    public static void fireActivityStackPushEvent(String requestId, Activity activity) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onActivityStackPush(activity);
        }
    }

    public static void fireActivityStackPopEvent(String requestId, Activity activity) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onActivityStackPop(activity);
        }
    }

    public static void fireAdDismissedByAdEvent(String requestId) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onAdDismissedByAd();
        }
    }

    public static void fireAdDismissedByAppEvent(String requestId) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onAdDismissedByApp();
        }
    }

    public static void fireExpandedAdCollapsedByAdEvent(String requestId) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onExpandedAdCollapsedByAd();
        }
    }

    public static void fireExpandedAdCollapsedByUserEvent(String requestId) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onExpandedAdCollapsedByUser();
        }
    }

    public static void fireOrientationRulesChangedEvent(String requestId, boolean allowOrientationChange, String forceOrientation) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onOrientationRulesChanged(allowOrientationChange, forceOrientation);
        }
    }

    public static void fireAdViewVisibilityUpdatedEvent(String requestId, Rect rect) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onAdViewVisibilityUpdated(rect);
        }
    }

    public static void fireHelperActivityFinishedEvent(String requestId) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onHelperActivityFinished();
        }
    }

    public static void fireShouldPauseBannerRefreshEvent(String requestId) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onShouldPauseBannerRefresh();
        }
    }

    public static void fireShouldResumeBannerRefreshEvent(String requestId) {
        for (MraidEventListener listener : findListeners(requestId)) {
            listener.onShouldResumeBannerRefresh();
        }
    }

    // Returns a snapshot so listeners can add or remove themselves while events are fired
    private static List<MraidEventListener> findListeners(String requestId) {
        List<MraidEventListener> result = new ArrayList<MraidEventListener>();
        // Callbacks run after this lock is released, so other threads can register, remove or fire
        // while listeners execute.
        synchronized (listeners) {
            // An unknown id yields an empty list rather than null, which lets callers loop without
            // a check.
            if (listeners.get(requestId) != null) {
                result.addAll(listeners.get(requestId));
            }
        }
        return result;
    }
}
