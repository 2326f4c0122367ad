package com.galtenor.kxqp.sdk.bwbx;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * 游戏Assets目录重定向
 */
public class UnityAssetRedirector extends Application {
	private static final String TAG = "UnityAssetRedirector";
	/**
	 * Instance field, so the init-once guard only applies to the same instance; getInstance hands
	 * out one shared instance.
	 */
	private Context mAppContext = null;
	private String mAssetDirectory;
	private static UnityAssetRedirector sUnityAssetRedirector = null;

	private static final int IO_RELOCATE_MODE_REDIRECT = 1;
	private static final int IO_RELOCATE_MODE_KEEP = 2;

	public static UnityAssetRedirector getInstance() {
		if (sUnityAssetRedirector == null) {
			sUnityAssetRedirector = new UnityAssetRedirector();
		}
		return sUnityAssetRedirector;
	}

	static {
		System.loadLibrary("zmunity");
	}

	/**
	 * Calls AssetManager.addAssetPath by reflection so the directory's files become visible as
	 * assets; null input or a missing path does nothing, and reflection errors are only printed.
	 */
	private static void addOverlayResource(Context context, String path) {
		if ((context == null) || (path == null)) {
			return;
		}
		if (new File(path).exists() == false) {
			return;
		}

		AssetManager mAssetManager = context.getAssets();
		Method addAssetPath = null;
		try {
			if (BwbxUtil.DEBUG) {
				Log.d(TAG, "overlay resource path:" + path);
			}
			addAssetPath = mAssetManager.getClass().getMethod("addAssetPath",
					new Class[] { String.class });
			addAssetPath.invoke(mAssetManager, new Object[] { path });
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Returns the first native method whose name contains the given name and that takes a
	 * parameter of exactly the type param, otherwise null.
	 */
	private static Method getNativeMethod(Class clazz, String name, Class param) {
		Method r = null;

		Method methods[] = clazz.getDeclaredMethods();
		if (null != methods) {
			for (Method method : methods) {
				// A match needs both the name substring and the native modifier; a method with no
				// parameters never matches because the inner loop has nothing to compare.
				if (method.getName().contains(name) && (0 != (Modifier.NATIVE &
						method.getModifiers()))) {
					Class parameters[] = method.getParameterTypes();

					if (BwbxUtil.DEBUG)
						Log.d(TAG, String.format("getNativeMethod: found %s(%s)",
								name, Arrays.toString(parameters)));
					if (null != parameters) {
						for (Class parameter : parameters) {
							if (parameter == param)
								return method;
						}
					} else {
						return r;
					}
				}
			}
		}

		return r;
	}

	public static native void nativeInit(Class cls, String packageCodePath, String path, boolean
			record);

	/*
	 * Houdini x86 lib
	 */
	public static native boolean isLoadX86LibNeeded();

	public static native void nativeInitHoudini(Class cls, String packageCodePath, String
			filesDirPath, boolean record);

	public static native void startLogging();

	public static native void stopLogging();

	static public native void nativeAMRHook(Method method);

	static public native void nativeAMRHookHoudini(Method method);

	static public native String getVisitedFiles();

	public static String onAccessAsset(String name) {
		if (BwbxUtil.DEBUG)
			Log.d(TAG, "onAccessFile = " + name);

		name.startsWith(BwbxUtil.getSdPath());

		// Trims everything before the first "assets/", so "/data/app/g.apk/assets/a.bundle"
		// becomes "assets/a.bundle" before lookup.
		if (name.contains("assets/")) {
			name = name.substring(name.indexOf("assets/"));
		}

		// These extensions are never redirected.
		if(name.endsWith(".res") || name.endsWith(".resG") || name.endsWith(".resS")){
			return null;
		}

		String ret = null;

		if (name.endsWith(".bundle") || name.endsWith(".unity3d")) {
			if (BwbxUtil.DEBUG)
				Log.d(TAG, "onAccessFile bundle or unity3d");
		}


		ret = BwbxUnity.postDataProcessUnity(name);

		if (BwbxUtil.DEBUG)
			Log.d(TAG, "onAccessAsset ret:" + ret);

		return ret;
	}

	public void init(Context context) {
		if (mAppContext != null) {
			throw new RuntimeException("UnityAssetRedirector has init!");
		}
		BwbxUnity bwbxUnity = BwbxUnity.getInstance();
		boolean bRecord = bwbxUnity.isRecordMode();
		//创建标识文件
		try {
			// getSdPath gets a "/" added while getCachePath is appended as is, so the marker lands
			// in the same directory that is later passed to nativeInit.
			File AndroidManifestFile = new File((bRecord ? (BwbxUtil.getSdPath
					() + "/") : BwbxUtil.getCachePath(context)) + "AndroidManifest" +
					".xml");
			if (!AndroidManifestFile.exists()) {
				AndroidManifestFile.getParentFile().mkdirs();
				if (AndroidManifestFile.createNewFile())
					Log.d(TAG, "create success");
				else
					Log.d(TAG, "create fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, "record:" + bRecord);
		// Record mode in a package that isUnityRecodePkg rejects returns before native setup,
		// leaving mAppContext null.
		if (bRecord && !BwbxUtil.isUnityRecodePkg()) {
			//完整包不做重定向
			Log.d(TAG, "is full pkg");
			return;
		}

		String packageCodePath = context.getPackageCodePath();
		String path = bRecord ? BwbxUtil.getSdPath() : BwbxUtil.getCachePath
				(context);
		UnityAssetRedirector.nativeInit(WWW.class, packageCodePath, path, bRecord);

		mAppContext = context;
		addOverlayResource(context, bRecord ? BwbxUtil.getSdPath() : BwbxUtil
				.getCachePath(context));
	}
}
