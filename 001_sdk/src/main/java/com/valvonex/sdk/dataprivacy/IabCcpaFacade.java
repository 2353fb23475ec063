/*
 * Looks up the IAB US Privacy string in each store that IabUtil lists and returns the value from
 * the first store holding the key, or null.
 */
package com.valvonex.sdk.dataprivacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvonex.sdk.util.IabUtil;
import com.valvonex.sdk.util.Vlog;

/**
 * Retrieve the IAB US Privacy (CCPA) string from shared preferences.
 */
public class IabCcpaFacade {
  private static final String LOG_TAG = "IabCcpaFacade";

  public static String getPrivacyString(Context context) {
    for (SharedPreferences prefs : IabUtil.getSharedPreferencesList(context)) {
      // The first store holding the key decides even if reading it fails; later stores are not
      // tried.
      if (prefs.contains("IABUSPrivacy_String")) {
        try {
          // If the value under this key is not a String, getString throws ClassCastException,
          // which is caught below and yields null.
          return prefs.getString("IABUSPrivacy_String", null);
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABUSPrivacy_String from SharedPreferences: " + e.toString());
          return null;
        }
      }
    }

    // not present
    return null;
  }
}
