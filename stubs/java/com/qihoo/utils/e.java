package com.qihoo.utils;

import android.app.ActivityThread;
import android.content.Context;

/** Stand-in for the 360 SDK's context holder: the application context. */
public class e {
    public static Context a() {
        return ActivityThread.currentApplication();
    }
}
