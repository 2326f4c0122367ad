/*
 * Static wrapper that passes a library path straight to the native doLoadNativeLibrary.
 */
package com.galtenor.kxqp.sdk.bwbx;

public class HoudiniBridge {

    public static void loadNativeLibrary(String libPath) {
        doLoadNativeLibrary(libPath);
    }

    public static native void doLoadNativeLibrary(String libPath);
}
