/*
 * Reads platform settings from the manifest meta-data through SdkConfig, falling back to "" or "0"
 * when a key is absent, and offers file, network and broadcast helpers. Static getters take the
 * context explicitly, while the instance getters and notifyAction use the context held by the
 * singleton, so setContext must come before them. Reports such as bwbxDownloadStatistics are
 * packed into an intent and sent through notifyAction as an app-local broadcast.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtenor.kxqp.sdk.bwbx.BwbxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Platform settings from the manifest's meta-data, and the helpers the resource SDK uses. */
public class GameUtilBuild {
    /**
     * Created eagerly at class load; its context stays null until setContext is called.
     */
    private static GameUtilBuild instance = new GameUtilBuild();
    private Context context;

    public static GameUtilBuild getIntance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private static String getMeta(Context context, String key, String def) {
        Object value = SdkConfig.getMetaData(context).get(key);
        // Any stored type is rendered by String.valueOf, so an integer meta-data value 7 comes
        // back as "7".
        return value == null ? def : String.valueOf(value);
    }

    /** The platform server's base URL, without a trailing '/'. */
    public static String getOpenUrl(Context context) {
        return getMeta(context, "OPEN_URL", "");
    }

    public static String getSpareDomain(Context context) {
        return getMeta(context, "SPARE_DOMAIN", "");
    }

    public static String getApkMainCh(Context context) {
        return getMeta(context, "APK_MAIN_CH", "0");
    }

    public String getClientChId() {
        return getMeta(context, "CLIENT_CH_ID", "0");
    }

    public String getUserId() {
        return getMeta(context, "USER_ID", "0");
    }

    public boolean getNotifySwitch(int n) {
        // The key is built from n, so n = 3 reads the boolean NOTIFY_SWITCH_3, false when absent.
        return SdkConfig.getBoolean(context, "NOTIFY_SWITCH_" + n, false);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any failure, including an unknown package name, yields 0 rather than an exception.
            return 0;
        }
    }

    /** The active network's type name, or "none". */
    public String getNetType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network and an active but unconnected one both give "none".
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }

    public static int getFilesCount(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only plain files are counted, recursing into subdirectories; a directory that
                // cannot be listed (listFiles null) adds 0.
                count += f.isDirectory() ? getFilesCount(f) : 1;
            }
        }
        return count;
    }

    public static long getDirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Sums file lengths recursively; a directory that cannot be listed contributes 0.
                size += f.isDirectory() ? getDirSize(f) : f.length();
            }
        }
        return size;
    }

    /** The length of the partly downloaded full-resource zip. */
    public static long getDownloadedSize(Context context) {
        // File.length returns 0 while the zip does not exist yet.
        return new File(BwbxUtil.getZipPath(context)).length();
    }

    /** Zips the files that exist, each under its own name. */
    public static void zipFiles(File[] files, File zip) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        byte[] buf = new byte[8192];
        for (File f : files) {
            // Missing files are skipped; two files with the same name would make putNextEntry
            // throw a ZipException.
            if (f.exists()) {
                zos.putNextEntry(new ZipEntry(f.getName()));
                InputStream is = new FileInputStream(f);
                // Copies in 8 KB chunks until read returns -1.
                for (int n = is.read(buf); n != -1; n = is.read(buf)) {
                    zos.write(buf, 0, n);
                }
                is.close();
                zos.closeEntry();
            }
        }
        zos.close();
    }

    /** Sends the intent to the platform as an ACTION_PLAT_DO broadcast within this app. */
    public void notifyAction(Intent intent) {
        // The caller's intent is changed in place and keeps its extras.
        intent.setAction(BwbxUtil.ACTION_PLAT_DO);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Reports the start (1) or the end (2) of the download of the whole list. */
    public void bwbxDownloadStatistics(int type) {
        Intent intent = new Intent();
        // The receiver tells reports apart by this action value; vercode travels as a string, so
        // versionCode 42 becomes "42".
        intent.putExtra("action", 11);
        intent.putExtra("vercode", String.valueOf(getVersionCode(context)));
        intent.putExtra("type", type);
        notifyAction(intent);
    }
}
