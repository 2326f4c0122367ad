package com.qihoo.utils;

import android.app.ActivityThread;
import android.content.Context;

/** Stand-in for the 360 SDK's context holder: the application context. */
public class e_2 {
    public static Context a() {
        return ActivityThread.currentApplication();
    }
}
