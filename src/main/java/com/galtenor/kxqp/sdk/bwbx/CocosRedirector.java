/*
 * Sets up the native asset-access redirect for a cocos2d-x game. Native libraries load once with
 * the class, and init passes the APK path to nativeInit. The static onAccessAsset returns a
 * replacement path from BwbxCocos.postDataProcessNew for an asset name, or null to leave the
 * access alone.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * 游戏Assets目录重定向
 */
public class CocosRedirector extends Application {
    private static final String TAG = "CocosRedirector";
    private static Context mAppContext = null;
    private String mAssetDirectory;
    private static CocosRedirector sCocosRedirector = null;

    private static final int IO_RELOCATE_MODE_REDIRECT = 1;
    private static final int IO_RELOCATE_MODE_KEEP = 2;

    public static CocosRedirector getInstance() {
        if (sCocosRedirector == null) {
            sCocosRedirector = new CocosRedirector();
        }
        return sCocosRedirector;
    }

    static {
        try {
            System.loadLibrary("zmcocos");
            // 各架构的库str名,zmcocos和zmcocos_x86
            if (Build.CPU_ABI.contains("x86")) {
                System.loadLibrary("zmcocos_x86");
            }
        } catch (Throwable e) {
            Log.d(TAG, "load fail");
            e.printStackTrace();
        }
    }

    public static native void nativeInit(String packageCodePath);

    public static String onAccessAsset(String name) {
        if (BwbxUtil.DEBUG)
            Log.d(TAG, "onAccessFile = " + name);
        // Paths already under the SD-side directory are left alone.
        if (name.startsWith(BwbxUtil.getSdPath()))
            return null;
        String ret = BwbxCocos.postDataProcessNew(name);//检测云手机版资源是否缺失
        if (BwbxUtil.DEBUG)
            Log.d(TAG, "onAccessAsset ret:" + ret);

        return ret;
    }

    /**
     * mAppContext is static, so a second init on any instance throws; it is set after nativeInit,
     * so a throwing nativeInit leaves init callable again.
     */
    public void init(Context context) {
        if (mAppContext != null) {
            throw new RuntimeException("CocosRedirector has init!");
        }
        nativeInit(context.getPackageCodePath());
        mAppContext = context;
    }
}
