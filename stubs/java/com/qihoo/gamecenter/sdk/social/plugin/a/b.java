package com.qihoo.gamecenter.sdk.social.plugin.a;

import android.content.Context;

/** Stand-in for the 360 SDK's social plugin cache, kept in shared preferences. */
public class b {
    public static void a(Context context, String key, String value) {
        context.getSharedPreferences("social_plugin_cache", 0).edit().putString(key, value).commit();
    }

    public static void b(Context context, String key) {
        context.getSharedPreferences("social_plugin_cache", 0).edit().remove(key).commit();
    }
}
