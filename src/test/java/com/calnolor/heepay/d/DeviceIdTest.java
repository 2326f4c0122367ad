/*
 * Robolectric tests for the static call a.a(Context, boolean), run against a shadowed
 * TelephonyManager, the Settings.Secure ANDROID_ID value and the package's requested permissions.
 * Before each test, reflection resets a's private static deviceId field, because the tests expect
 * a value kept there to be returned again on later calls. The helpers either grant
 * READ_PHONE_STATE or remove it from the manifest's requested list.
 */
package com.calnolor.heepay.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forget() throws Exception {
        // The field is cleared before every test. Otherwise an id kept by an earlier test would
        // answer this test's first call and hide which source was consulted.
        Field kept = a.class.getDeclaredField("deviceId");
        kept.setAccessible(true);
        kept.set(null, null);
    }

    /** The package holds the phone permission only while its manifest asks for it. */
    private void phonePermission(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        } else {
            // The requested-permissions array is rewritten with READ_PHONE_STATE replaced by
            // "none". indexOf gives -1 if the manifest does not request the permission, and
            // set(-1, ...) then throws, so the test manifest must list it.
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            List<String> asked = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
            asked.set(asked.indexOf(Manifest.permission.READ_PHONE_STATE), "none");
            info.requestedPermissions = asked.toArray(new String[0]);
        }
    }

    /**
     * Reads the same static field that forget clears, so the failure test can check that nothing
     * was stored.
     */
    private static Object keptId() throws Exception {
        Field kept = a.class.getDeclaredField("deviceId");
        kept.setAccessible(true);
        return kept.get(null);
    }

    @Test
    public void theTelephonyIdWinsAndIsKept() throws Exception {
        phonePermission(true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("860000000000001", a.a(app, false));
        // The telephony service now reports a different id, yet the test expects the first one
        // back. This shows that the stored value answers the second call.
        shadowOf(tm).setDeviceId("860000000000002");
        assertEquals("860000000000001", a.a(app, true));
    }

    @Test
    public void withoutThePhonePermissionAndroidIdAnswers() throws Exception {
        phonePermission(false);
        // The telephony id is present but the permission is withheld, so the expected answer is
        // the ANDROID_ID value.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", a.a(app, false));
    }

    @Test
    public void whenNoneAnswersItThrowsAndKeepsNothing() throws Exception {
        phonePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        try {
            a.a(app, false);
            // Reached only if the call returns normally. The test expects the b.a exception, and
            // the static field must still be null after it.
            fail("no device id");
        } catch (com.calnolor.heepay.b.a expected) {
            assertNull(keptId());
        }
    }
}
