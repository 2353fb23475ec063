/*
 * Checks how the IAB facades read consent values from the app's default SharedPreferences. Absent
 * keys read as null or -1, v1 keys are used when v2 keys are missing, and v2 keys take precedence.
 * Unparsable or wrongly typed values read as unknown instead of throwing. Each test begins with
 * the preferences cleared, so no value carries over between tests.
 */
package com.valvonex.sdk.dataprivacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabPrivacyTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit, unlike apply, writes synchronously, so the clear is finished before the test
        // reads through the facades.
        prefs.edit().clear().commit();
    }

    @Test
    public void keysAbsentGiveUnknown() {
        assertNull(IabCcpaFacade.getPrivacyString(context));
        assertNull(IabGdprFacade.getConsentString(context));
        assertEquals(-1, IabGdprFacade.getSubjectToGdpr(context));
        assertEquals(-1, IabGdprFacade.getCmpPresent(context));
        assertEquals(-1, IabGdprFacade.getTcfPolicyVersion(context));
    }

    @Test
    public void v1KeysAreReadWhenV2KeysAreAbsent() {
        // The v1 subject key is stored as the string "1" and read back as the int 1.
        prefs.edit().putString("IABConsent_SubjectToGDPR", "1").putString("IABConsent_ConsentString", "BOv1").commit();
        assertEquals(1, IabGdprFacade.getSubjectToGdpr(context));
        assertEquals("BOv1", IabGdprFacade.getConsentString(context));
    }

    @Test
    public void readsTheAppsDefaultPreferences() {
        // The TCF numbers are stored as ints and the texts as strings. The last test shows that a
        // key stored with the other type reads as unknown.
        prefs.edit()
                .putString("IABUSPrivacy_String", "1YNN")
                .putInt("IABTCF_CmpSdkID", 31)
                .putInt("IABTCF_PolicyVersion", 4)
                .putString("IABTCF_TCString", "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA")
                .commit();

        assertEquals("1YNN", IabCcpaFacade.getPrivacyString(context));
        assertEquals(31, IabGdprFacade.getCmpPresent(context));
        assertEquals(4, IabGdprFacade.getTcfPolicyVersion(context));
        assertEquals("CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA", IabGdprFacade.getConsentString(context));
    }

    @Test
    public void gdprV2KeyWinsAndBadValuesGiveUnknown() {
        // Both generations are set with opposite values, and the v2 value 0 wins over the v1 value
        // 1.
        prefs.edit().putInt("IABTCF_gdprApplies", 0).putString("IABConsent_SubjectToGDPR", "1").commit();
        assertEquals(0, IabGdprFacade.getSubjectToGdpr(context));

        // Once the v2 key is removed, the v1 key is consulted, and its string "true" reads as -1.
        prefs.edit().remove("IABTCF_gdprApplies").putString("IABConsent_SubjectToGDPR", "true").commit();
        assertEquals(-1, IabGdprFacade.getSubjectToGdpr(context));

        // A key stored with another type is read as unknown, not thrown.
        prefs.edit().putString("IABTCF_CmpSdkID", "31").putInt("IABUSPrivacy_String", 1).commit();
        assertEquals(-1, IabGdprFacade.getCmpPresent(context));
        assertNull(IabCcpaFacade.getPrivacyString(context));
    }
}
