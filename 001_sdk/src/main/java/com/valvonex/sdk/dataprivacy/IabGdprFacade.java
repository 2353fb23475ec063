/*
 * Reads consent values written by a consent tool into SharedPreferences, checking each store
 * returned by IabUtil.getSharedPreferencesList in list order. Within one store the v2 key is
 * checked before its v1 counterpart, but a v1 key in an earlier store still wins over a v2 key in
 * a later one. The first key found ends the search: its value is returned, or, if reading it
 * throws, a warning is logged and the unknown marker is returned without trying later stores. When
 * no store holds the key, the int getters give -1 and the string getter gives null.
 */
package com.valvonex.sdk.dataprivacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvonex.sdk.util.IabUtil;
import com.valvonex.sdk.util.Vlog;

/**
 * Retrieve IAB standard key/values from shared preferences, supporting both v1 (IABConsent_*) and v2 (IABTCF_*)
 * keys/values.
 */
public class IabGdprFacade {
  private static final String LOG_TAG = "IabGdprFacade";

  /**
   * Marker returned when a key is absent, unreadable or holds an unaccepted v1 value.
   */
  private static final int UNKNOWN = -1;

  /**
   * For v2 the stored CMP SDK ID comes back unchanged, so callers get an ID rather than a flag;
   * only v1 yields exactly 1 or 0.
   */
  public static int getCmpPresent(Context context) {
    for (SharedPreferences prefs : IabUtil.getSharedPreferencesList(context)) {
      if (prefs.contains("IABTCF_CmpSdkID")) {
        // getInt throws ClassCastException when the key was stored under another type; the catch
        // maps that to UNKNOWN.
        try {
          return prefs.getInt("IABTCF_CmpSdkID", UNKNOWN);
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABTCF_CmpSdkID from SharedPreferences: " + e.toString());
          return UNKNOWN;
        }
      }

      if (prefs.contains("IABConsent_CMPPresent")) {
        try {
          // v1 stores only whether a CMP is present, as a boolean: 1 when present, else 0.
          return prefs.getBoolean("IABConsent_CMPPresent", false) ? 1 : 0;
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABConsent_CMPPresent from SharedPreferences: " + e.toString());
          return UNKNOWN;
        }
      }
    }

    // not present
    return UNKNOWN;
  }

  /**
   * v2 returns the stored int unchecked, while v1 is limited to 1, 0 or UNKNOWN.
   */
  public static int getSubjectToGdpr(Context context) {
    for (SharedPreferences prefs : IabUtil.getSharedPreferencesList(context)) {
      if (prefs.contains("IABTCF_gdprApplies")) {
        try {
          return prefs.getInt("IABTCF_gdprApplies", UNKNOWN);
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABTCF_gdprApplies from SharedPreferences: " + e.toString());
          return UNKNOWN;
        }
      }

      if (prefs.contains("IABConsent_SubjectToGDPR")) {
        try {
          // v1 stores this as a string, and only "1" and "0" are accepted, so a value such as
          // "true" or "" gives UNKNOWN.
          String v1Gdpr = prefs.getString("IABConsent_SubjectToGDPR", String.valueOf(UNKNOWN));
          if ("1".equals(v1Gdpr) || "0".equals(v1Gdpr)) {
            return Integer.valueOf(v1Gdpr);
          } else {
            return UNKNOWN;
          }
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABConsent_SubjectToGDPR from SharedPreferences: " + e.toString());
          return UNKNOWN;
        }
      }
    }

    // not present
    return UNKNOWN;
  }

  /**
   * The first string found is returned as stored, so an empty string is passed on rather than
   * falling through to v1 or to later stores.
   */
  public static String getConsentString(Context context) {
    for (SharedPreferences prefs : IabUtil.getSharedPreferencesList(context)) {
      if (prefs.contains("IABTCF_TCString")) {
        try {
          String v2ConsentString = prefs.getString("IABTCF_TCString", null);
          return v2ConsentString;
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABTCF_TCString from SharedPreferences: " + e.toString());
          return null;
        }
      }

      if (prefs.contains("IABConsent_ConsentString")) {
        try {
          String v1ConsentString = prefs.getString("IABConsent_ConsentString", null);
          return v1ConsentString;
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABConsent_ConsentString from SharedPreferences: " + e.toString());
          return null;
        }
      }
    }

    // not present
    return null;
  }

  /**
   * Only the v2 key is consulted; there is no v1 fallback, so a store with only v1 keys yields
   * UNKNOWN.
   */
  public static int getTcfPolicyVersion(Context context) {
    for (SharedPreferences prefs : IabUtil.getSharedPreferencesList(context)) {
      if (prefs.contains("IABTCF_PolicyVersion")) {
        try {
          int v2PolicyVersion = prefs.getInt("IABTCF_PolicyVersion", UNKNOWN);
          return v2PolicyVersion;
        } catch (Exception e) {
          Vlog.w(LOG_TAG, "Could not read value of IABTCF_PolicyVersion from SharedPreferences: " + e.toString());
          return UNKNOWN;
        }
      }
    }

    // not present
    return UNKNOWN;
  }
}
