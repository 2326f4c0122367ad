/*
 * Resolves a device identifier once and caches it process-wide, trying each source from b.a() in
 * order until one yields a non-null value; when all fail it throws and leaves the cache empty, so
 * the next call tries again.
 */
package com.calnolor.heepay.d;

import android.content.Context;
import android.content.pm.PackageManager;

public class a {

	private static volatile String deviceId;

	public static String a(Context context, boolean ignoredCache)
			throws com.calnolor.heepay.b.a {
		String res = deviceId;
		if (res == null) {
			synchronized (a.class) {
				// Read again under the lock so that a thread which waited reuses the value another
				// thread just stored.
				res = deviceId;
				if (res == null) {
					final b[] participants = b.a();

					for (b participant : participants) {
						try {
							res = participant.a(context);
							deviceId = res; // 缓存结果，避免重复计算
						} catch (com.calnolor.heepay.b.a ignore) {
							// ignore
						}

						if (res != null) {
							break;
						}
					}

					if (res == null) {
						throw new com.calnolor.heepay.b.a();
					}

				}
			}
		}
		return res;
	}

	// Throws when the given permission is not granted to this package.
	static void enforcePermission(Context context, String permission) {
		if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission " + permission + " is required");
		}
	}
}
