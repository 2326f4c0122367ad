/*
 * Gives the manifest's application meta-data as a Bundle that is never null, so callers can read
 * keys without null checks.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Settings of the SDK, read from the manifest's meta-data. */
public class SdkConfig {

    static Bundle getMetaData(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // An app with no meta-data, or an unknown package name, yields an empty Bundle, so
            // every lookup falls to its default.
            return meta != null ? meta : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getMetaData(context).getBoolean(key, def);
    }
}
