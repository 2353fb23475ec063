/*
 * A process-wide store of arbitrary objects keyed by string, where each call locks the shared map,
 * so threads can mix put, get and remove; get returns null for keys that are absent.
 */
package com.valvonex.sdk.util;

import java.util.HashMap;
import java.util.Map;

public class LocalCache {

    private static Map<String,Object> data = new HashMap<>();

    public static void put(String key, Object value) {
        synchronized (data) {
            data.put(key, value);
        }
    }

    public static Object get(String key) {
        synchronized (data) {
            return data.get(key);
        }
    }

    public static void remove(String key) {
        synchronized (data) {
            data.remove(key);
        }
    }

}
