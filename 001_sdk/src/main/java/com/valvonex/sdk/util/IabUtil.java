/*
 * Supplies the SharedPreferences stores that IAB consent lookups search, in order; here that is a
 * one-element list.
 */
package com.valvonex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the IAB consent keys are stored. CMPs write them to the app's default SharedPreferences.
 */
public class IabUtil {

    /**
     * The stores to search in order; the first one holding a key decides.
     */
    public static List<SharedPreferences> getSharedPreferencesList(Context context) {
        List<SharedPreferences> list = new ArrayList<>();
        // The application context is used, so the same default store is found whichever Activity
        // or Service context is passed in.
        list.add(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
        return list;
    }
}
