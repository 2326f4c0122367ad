/*
 * Logs each lifecycle call under one tag with the activity's simple class name, for tests to read
 * back.
 */
package com.belsanex.cn.ganga.helper;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the channel aggregator framework's lifecycle helper: it logs each call. */
public class SFOnlineHelper {
    private static final String TAG = "SFOnlineHelper";

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getClass().getSimpleName());
    }

    public static void onRestart(Activity activity) {
        Log.d(TAG, "onRestart " + activity.getClass().getSimpleName());
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy " + activity.getClass().getSimpleName());
    }
}
