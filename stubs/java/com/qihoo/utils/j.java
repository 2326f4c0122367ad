package com.qihoo.utils;

import android.util.Log;

/** Stand-in for the 360 SDK's log and assert helpers: a failed assertion is logged. */
public class j {
    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void a(boolean condition, String msg) {
        if (!condition) {
            Log.e("assert", msg);
        }
    }

    public static void b(boolean condition) {
        a(condition, "assertion failed");
    }
}
