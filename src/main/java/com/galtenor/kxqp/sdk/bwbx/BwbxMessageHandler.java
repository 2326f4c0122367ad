/*
 * Main-thread Handler that drives the prompts of the on-demand resource download, selected by
 * msg.what values 1 to 7. Most cases tell the UI through broadcasts whose action is the package
 * name plus BwbxUtil.ACTION_QUERY_USER, with a "type" extra saying which prompt to show. Cases 4
 * and 7 first estimate how many bytes are still to fetch from the cache directory size, or from
 * the partial zip when it exists, and both stop once the "success" flag in the excl_lb_dloadInfo
 * preferences is true. While the app is not in the foreground, those two cases repost
 * BwbxUtil.idleRunnable after BwbxUtil.pollIntervalMs instead of prompting. All state comes from
 * static fields of BwbxUtil, so appContext and mainHandler must be set before messages arrive.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameUtilBuild;
import com.galtenor.kxqp.sdk.SdkConfig;

import java.io.File;

final class BwbxMessageHandler extends Handler {
    BwbxMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // Progress -1 in the broadcast is the signal to hide the loading screen.
            case 1:
                Log.d("lbplatform BwbxUtil", "hide progress");
                BwbxUtil.hideProgress();

                //隐藏加载界面
                Intent i = new Intent(BwbxUtil.appContext.getPackageName() + BwbxUtil.ACTION_QUERY_USER);
                i.putExtra("type", BwbxUtil.ACTION_TYPE_PROGRESS);
                i.putExtra("progress", -1);
                BwbxUtil.appContext.sendBroadcast(i);

                break;

            case 2:
                Log.d("lbplatform BwbxUtil", "download full?");
                BwbxUtil.notifyUserDownloadMissing();

                Intent i1 = new Intent(BwbxUtil.appContext.getPackageName() + BwbxUtil.ACTION_QUERY_USER);
                i1.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_MISSING);
                BwbxUtil.appContext.sendBroadcast(i1);

                break;

            case 3:
                Log.d("lbplatform BwbxUtil", "switch full");
                Intent intent = new Intent(BwbxUtil.appContext.getPackageName() + BwbxUtil.ACTION_QUERY_USER);
                intent.putExtra("type", BwbxUtil.ACTION_TYPE_SWITCH_FULL);
                BwbxUtil.appContext.sendBroadcast(intent);
                break;

            // Case 4 builds the full-download prompt; msg.arg2 picks the variant: 1 Wi-Fi-aware
            // dialog, 2 download without Wi-Fi, 3 the later "without Wi-Fi" prompt.
            case 4:
                ConnectivityManager manager = ((ConnectivityManager)
                        BwbxUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo info = manager.getActiveNetworkInfo();

                // MODE_MULTI_PROCESS from API 11 makes the read see a "success" flag written by
                // another process.
                SharedPreferences prefs = BwbxUtil.appContext.getSharedPreferences("excl_lb_dloadInfo", Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                boolean success = prefs.getBoolean("success", false);

                if (success) {
                    break;
                }

                //不在前台时稍后再试
                if (!BwbxUtil.isForwardground(BwbxUtil.appContext)) {
                    BwbxUtil.mainHandler.postDelayed(BwbxUtil.idleRunnable, BwbxUtil.pollIntervalMs);
                    break;
                }
                File cacheFile = new File(BwbxUtil.getCachePath(BwbxUtil.appContext));
                long downloaded = 0;
                if (cacheFile.exists()) {
                    downloaded = GameUtilBuild.getDirSize(new File(BwbxUtil.getCachePath(BwbxUtil.appContext)));
                }

                // The ratio turns bytes found in the cache directory into the units of
                // getFullBytes(..., true); for example full true 200 MB, false 400 MB gives ratio
                // 0.5, and 100 MB cached leaves 200 - 50 = 150 MB.
                float ratio = (float) BwbxUtil.getFullBytes(BwbxUtil.appContext, true) /
                        BwbxUtil.getFullBytes(BwbxUtil.appContext, false);
                long remainSize = BwbxUtil.getFullBytes(BwbxUtil.appContext, true) -
                        (long) ((float) downloaded * ratio);
                boolean zipExists = new File(BwbxUtil.getZipPath(BwbxUtil.appContext)).exists();
                Log.d("lbplatform BwbxUtil", "downloaded:" + downloaded
                        + " arg2:" + msg.arg2
                        + " ratio:" + ratio
                        + " rSize:" + remainSize
                        + " zipExists:" + zipExists);

                // Nothing is broadcast when the estimate shows nothing left.
                if (remainSize > 0) {
                    if (msg.arg2 == 1) {
                        if (info == null || !info.isConnected()) {
                            Log.d("lbplatform BwbxUtil", "network not available");
                        } else {
                            // When the partial zip exists, its downloaded size replaces the cache
                            // estimate, so the dialog shows what the zip still lacks.
                            if (zipExists) {
                                long downloadedSize = 0;
                                File fileZip = new File(BwbxUtil.getZipPath
                                        (BwbxUtil.appContext));
                                if (fileZip.exists()) {
                                    downloadedSize = GameUtilBuild.getDownloadedSize(BwbxUtil.appContext);
                                }
                                remainSize = BwbxUtil.getFullBytes(BwbxUtil.appContext, true) -
                                        downloadedSize;
                            }
                            // Sent to this package only; dialogtype 3 and the inner action string
                            // select the dialog on the receiving side.
                            Intent exIntent = new Intent("com.galtenor.open.action.ss");
                            exIntent.setPackage(BwbxUtil.appContext.getPackageName());
                            exIntent.putExtra("intentStr", "com.galtenor.open.action.fw");
                            exIntent.putExtra("dialogtype", 3);
                            exIntent.putExtra("size", remainSize);
                            exIntent.putExtra("zipExists", zipExists);
                            // info is known non-null here because the else branch runs only when
                            // it is connected; true means a non-Wi-Fi connection.
                            exIntent.putExtra("dataConnection", info.getType() != ConnectivityManager.TYPE_WIFI);
                            BwbxUtil.appContext.sendBroadcast(exIntent);
                        }
                    } else if (msg.arg2 == 2) {
                        Intent intent1 = new Intent(BwbxUtil.appContext.getPackageName() + BwbxUtil.ACTION_QUERY_USER);
                        intent1.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI);
                        intent1.putExtra("size", remainSize);
                        BwbxUtil.appContext.sendBroadcast(intent1);
                    } else if (msg.arg2 == 3) {
                        // When the config flag is on and downloading is allowed, the size becomes
                        // the whole package and the receiver is told to start fetching the zip.
                        boolean startDload = false;
                        if (SdkConfig.getBoolean(BwbxUtil.appContext, "DOWNLOAD_FULL_AFTER_SECOND_DIALOG_BWBX",
                                false) && BwbxUtil.canStartDownload(BwbxUtil.appContext)) {
                            remainSize = BwbxUtil.getFullBytes(BwbxUtil.appContext, true);
                            startDload = true;
                        }
                        // A zip already present overrides the size chosen above, even when
                        // startDload is true.
                        if(zipExists) {
                            File fileZip = new File(BwbxUtil.getZipPath
                                    (BwbxUtil.appContext));
                            long downloadedSize = 0;
                            if(fileZip.exists()){
                                downloadedSize = GameUtilBuild.getDownloadedSize(BwbxUtil.appContext);
                            }
                            remainSize = BwbxUtil.getFullBytes(BwbxUtil.appContext, true) -
                                    downloadedSize;
                        }
                        Intent intent1 = new Intent(BwbxUtil.appContext.getPackageName() + BwbxUtil.ACTION_QUERY_USER);
                        intent1.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER);
                        intent1.putExtra("size", remainSize);
                        intent1.putExtra("zipExists", zipExists);
                        intent1.putExtra("downloadZip", startDload);
                        // Checked for null here because this branch, unlike arg2 == 1, runs
                        // without a connection.
                        intent1.putExtra("dataConnection", info != null && info.getType() != ConnectivityManager.TYPE_WIFI);
                        BwbxUtil.appContext.sendBroadcast(intent1);
                    }
                }

                break;
            case 5:
                Log.d("lbplatform BwbxUtil", "download all res");
                BwbxUtil.downloadFullRes(BwbxUtil.appContext);
                break;
            // Case 6 shows the choice dialog (dialogtype 4) with the full size minus what the zip
            // already holds, without the success or foreground checks of case 4.
            case 6:
                Log.d("lbplatform BwbxUtil", "show choose");

                File file = new File(BwbxUtil.getZipPath(BwbxUtil.appContext));
                long downloadedSize = 0;
                if(file.exists()){
                    downloadedSize = GameUtilBuild.getDownloadedSize(BwbxUtil.appContext);
                }

                Intent exIntent = new Intent("com.galtenor.open.action.ss");
                exIntent.setPackage(BwbxUtil.appContext.getPackageName());
                exIntent.putExtra("intentStr", "com.galtenor.open.action.fw");
                exIntent.putExtra("dialogtype", 4);
                exIntent.putExtra("size", BwbxUtil.getFullBytes(BwbxUtil.appContext,
                        true) - downloadedSize);
                BwbxUtil.appContext.sendBroadcast(exIntent);

                break;
            // Case 7 repeats case 4's checks and estimate, but always prefers the zip-based size
            // when the zip exists and sends one preload prompt regardless of arg2 or network.
            case 7:
                Log.d("lbplatform BwbxUtil", "preload dialog");
                SharedPreferences prefsP = BwbxUtil.appContext.getSharedPreferences("excl_lb_dloadInfo", Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                boolean successP = prefsP.getBoolean("success", false);
                if (successP) {
                    break;
                }
                if (!BwbxUtil.isForwardground(BwbxUtil.appContext)) {
                    BwbxUtil.mainHandler.postDelayed(BwbxUtil.idleRunnable, BwbxUtil.pollIntervalMs);
                    break;
                }
                File cacheFileP = new File(BwbxUtil.getCachePath(BwbxUtil.appContext));
                long downloadedP = 0;
                if (cacheFileP.exists()) {
                    downloadedP = GameUtilBuild.getDirSize(new File(BwbxUtil.getCachePath(BwbxUtil.appContext)));
                }

                float ratioP = (float) BwbxUtil.getFullBytes(BwbxUtil.appContext, true) /
                        BwbxUtil.getFullBytes(BwbxUtil.appContext, false);
                long remainSizeP = BwbxUtil.getFullBytes(BwbxUtil.appContext, true) -
                        (long) ((float) downloadedP * ratioP);
                boolean zipExistsP = new File(BwbxUtil.getZipPath(BwbxUtil.appContext)).exists();

                if(zipExistsP) {
                    File fileZip = new File(BwbxUtil.getZipPath
                            (BwbxUtil.appContext));
                    long downloadedSizeZip = 0;
                    if(fileZip.exists()){
                        downloadedSizeZip = GameUtilBuild.getDownloadedSize(BwbxUtil.appContext);
                    }
                    remainSizeP = BwbxUtil.getFullBytes(BwbxUtil.appContext, true) -
                            downloadedSizeZip;
                }
                Log.d("lbplatform BwbxUtil", "downloaded:" + downloadedP + " arg2:" + msg.arg2
                        + " ratio:" + ratioP
                        + " rSize:" + remainSizeP
                        + " zipExists:" + zipExistsP);

                //提示是否预加载
                Intent ii = new Intent(BwbxUtil.appContext.getPackageName() + BwbxUtil.ACTION_QUERY_USER);
                ii.putExtra("type", BwbxUtil.ACTION_TYPE_PRELOAD_DIALOG);
                ii.putExtra("size", remainSizeP);
                ii.putExtra("zipExists", zipExistsP);
                BwbxUtil.appContext.sendBroadcast(ii);

                break;
            default:
                break;
        }
    }
}
