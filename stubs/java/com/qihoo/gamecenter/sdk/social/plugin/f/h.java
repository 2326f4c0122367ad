package com.qihoo.gamecenter.sdk.social.plugin.f;

import android.util.Log;

/** Stand-in for the 360 SDK's social plugin log. */
public class h {
    public static void a(String tag, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        Log.d(tag, sb.toString());
    }

    public static void b(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void b(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
