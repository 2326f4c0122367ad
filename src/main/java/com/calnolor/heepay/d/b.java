package com.calnolor.heepay.d;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * One source of the device id; a(Context) answers it, null, or throws when it cannot be asked.
 */
abstract class b {

	abstract String a(Context context) throws com.calnolor.heepay.b.a;

	/** The sources in the order they are asked: the telephony device id, then ANDROID_ID. */
	static b[] a() {
		return new b[] { new b() {
			@Override
			String a(Context context) throws com.calnolor.heepay.b.a {
				try {
					// A SecurityException, from the check or the telephony call, is rethrown as
					// com.calnolor.heepay.b.a.
					a.enforcePermission(context, Manifest.permission.READ_PHONE_STATE);
					return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				} catch (SecurityException e) {
					throw new com.calnolor.heepay.b.a();
				}
			}
		}, new b() {
			@Override
			String a(Context context) {
				// Needs no permission, but the answer may still be null.
				return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} };
	}
}
