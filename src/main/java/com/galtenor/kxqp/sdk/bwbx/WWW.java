/*
 * Stands in for Unity's WWW request class: its constructor takes the same four arguments, rewrites
 * a "jar:" URL into an .apk or .jar when BwbxUnity.postDataProcessUnity returns a replacement
 * file, and then builds the real object from mUnityWWWClass by reflection. isAlive, join, run and
 * start forward to that object by name; if mUnityWWWClass was not set before construction, or the
 * constructor failed, they do nothing and isAlive returns false. The native callbacks are only
 * declared here.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.util.Log;

import com.galtenor.kxqp.sdk.GameUtilBuild;

import java.io.BufferedWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class WWW {
	/**
	 * Must be assigned before any WWW is built, or no proxied instance is ever created.
	 */
	public static Class mUnityWWWClass = null;
	public static final String TAG = "WWW";
	public static BufferedWriter bufw = null;
	private Object mProxyInstacne = null;

	WWW(int url, String content, byte[] post, Map headers) {
		if (BwbxUtil.DEBUG)
			Log.d(TAG, "uri1: = " + content);

		try {
			java.net.URL uri2 = new java.net.URL(content);
			if (BwbxUtil.DEBUG)
				Log.d(TAG, "uri2: = " + uri2.getProtocol());

			String protocol = uri2.getProtocol();
			String path = uri2.getPath();
			// A match at index 0 counts as not found; ".apk!/" is tried before ".apk/!/", and the
			// lengths 6 and 7 skip exactly those markers.
			int apkPos = path.indexOf(".apk!/");
			int apkLen = 6;
			if (apkPos <= 0) {
				apkPos = path.indexOf(".apk/!/");
				apkLen = 7;
			}
			int jarPos = path.indexOf(".jar!/");
			int jarLen = 6;
			if (jarPos <= 0) {
				jarPos = path.indexOf(".jar/!/");
				jarLen = 7;
			}
			// An .apk match wins over a .jar match; e.g. a path ending "g.apk!/assets/a.bundle"
			// yields "assets/a.bundle".
			if (protocol.equals("jar") && (apkPos > 0 || jarPos > 0)) {
				// 取出包内路径
				int len = apkPos > 0 ? apkLen : jarLen;
				String contentPath = path.substring(apkPos > 0 ? (apkPos + 
				len) : (jarPos + len));
				if (BwbxUtil.DEBUG)
					Log.d(TAG, "uri3: = " + contentPath);
				String newContentPath = BwbxUnity.postDataProcessUnity
						(contentPath);
				if (BwbxUtil.DEBUG)
					Log.d(TAG, "newContentPath:" + newContentPath);
				if (newContentPath != null && newContentPath.length() > 0) {
					// With notify switch 4 on, each redirect is logged with a timestamp to
					// newContent.txt under the SD path.
					if (GameUtilBuild.getIntance().getNotifySwitch(4)) {
						SimpleDateFormat formatter = new SimpleDateFormat
								("yyyy-MM-dd HH:mm:ss ");
						Date curDate = new Date(System.currentTimeMillis());

                    	BwbxUtil.writeVisitedFiles(BwbxUtil.getSdPath() +
                    	"/newContent.txt", formatter.format(curDate) +
						newContentPath);
					}
					// The request then reads the replacement from local storage; a null or empty
					// result keeps the original URL.
					String uri4 = "file://" + newContentPath;

					if (BwbxUtil.DEBUG)
						Log.d(TAG, "uri4: = " + uri4);

                    content = uri4;
				}
			}
		} catch (java.net.MalformedURLException e) {
			e.printStackTrace();
		}

		if (null != mUnityWWWClass) {
			try {
				// Looks up the constructor with the same (int, String, byte[], Map) signature and
				// makes it accessible so a non-public one can be used.
				java.lang.reflect.Constructor constructor = mUnityWWWClass
						.getDeclaredConstructor(int.class, String.class, byte[].class, Map.class);
				constructor.setAccessible(true);
				mProxyInstacne = constructor.newInstance(url, content, post, headers);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static native void errorCallback(int url, String content);

	private static native boolean headerCallback(int url, String content);

	private static native void progressCallback(int url, float content, float
			post, double length, int all);

	private static native boolean readCallback(int url, byte[] content, int
			post);

	private static native void doneCallback(int url);

	/**
	 * Each forwarding method looks the target up with getMethod on every call and prints any
	 * failure; isAlive returns false in that case too.
	 */
	public final boolean isAlive() {
		if (null != mProxyInstacne) {
			try {
				return (boolean) mUnityWWWClass.getMethod("isAlive").invoke(mProxyInstacne);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}


	public final void join() {
		if (null != mProxyInstacne) {
			try {
				mUnityWWWClass.getMethod("join").invoke(mProxyInstacne);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		if (null != mProxyInstacne) {
			try {
				mUnityWWWClass.getMethod("run").invoke(mProxyInstacne);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void start() {
		if (null != mProxyInstacne) {
			try {
				mUnityWWWClass.getMethod("start").invoke(mProxyInstacne);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
