package com.calnolor.heepay.d;

import android.content.Context;

public class a {

	private static volatile String a;

	/**
	 * Asks each participant from b.a() in order and caches the first non-null answer; ignoredCache
	 * is never read.
	 */
	public static String a(Context context, boolean ignoredCache)
			throws com.calnolor.heepay.b.a {
		// Double-checked locking on a volatile field, so only the first successful call does the
		// work.
		String res = a;
		if (res == null) {
			synchronized (a.class) {
				res = a;
				if (res == null) {
					final b[] participants = b.a();

					for (b participant : participants) {
						try {
							res = participant.a(context);
							a = res; // 缓存结果，避免重复计算
						} catch (com.calnolor.heepay.b.a ignore) {
							// ignore
						}

						if (res != null) {
							break;
						}
					}

					// Throws when every participant failed or returned null; nothing is cached, so
					// the next call tries again.
					if (res == null) {
						throw new com.calnolor.heepay.b.a();
					}

				}
			}
		}
		return res;
	}

	// Throws when the given permission is not granted to this package.
	static void access$1200(Context context, String permission) {
		// Zero means granted, as in PackageManager.PERMISSION_GRANTED.
		if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != 0) {
			throw new SecurityException("Permission " + permission + " is required");
		}
	}
}
