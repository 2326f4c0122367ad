/*
 * Application subclass that starts the resource layer as the process starts, plus a static check
 * of build properties against emulator signatures.
 */
package com.galtenor.kxqp.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.galtenor.kxqp.sdk.bwbx.BwbxUtil;

/** The game's Application: starts the resource SDK. */
public class GameSdk extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, after super.onCreate and before any activity is created.
        BwbxUtil.init(this);
    }

    /** True on an emulated or virtual device. */
    public static boolean isRunningOnVm(Context context) {
        // Any single match is enough, e.g. a HARDWARE of "ranchu" alone returns true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.HARDWARE.contains("vbox")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
    }
}
