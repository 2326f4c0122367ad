/*
 * Runs one pass of the background resource download into BwbxUtil's cache directory. It first
 * compares the APK's modification time with the value stored in shared preferences, to detect an
 * update and refresh the cache. It returns early when an earlier pass is recorded as complete and
 * the cache is whole. Otherwise it checks the network and downloads each missing entry of
 * BwbxUtil.fileList to a ".dload" file. Each file is MD5-checked, renamed into place, and retried
 * against the primary and then the backup path. Progress, cancellation and network changes flow
 * through shared BwbxUtil state and messages to BwbxUtil.mainHandler.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.kxqp.sdk.GameUtilBuild;
import com.galtenor.kxqp.sdk.SdkConfig;

import java.io.File;

final class AutoDownloadThread extends Thread {
    /**
     * When true, only wifi downloads proceed without prompting.
     */
    final boolean wifiOnly;

    AutoDownloadThread(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    @Override
    public final void run() {
        // Acts as the pass's success flag: it starts at 1 and every early break sets it to 0. The
        // pass is marked successful only if it is still nonzero after the loop.
        int countDownload = 1;
        File file = new File(BwbxUtil.getCachePath(BwbxUtil.appContext));
        if (file.exists()) {
            BwbxUtil.downloadedFileCount = GameUtilBuild.getFilesCount(new File(BwbxUtil.getCachePath(BwbxUtil.appContext)));
            Log.d("lbplatform BwbxUtil", "last count:" + BwbxUtil.downloadedFileCount);
        }
        SharedPreferences sp_extractInfo = BwbxUtil.appContext.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String lastVersion = sp_extractInfo.getString("lastVersionBwbx", null);
        // The APK file's last-modified time, as text, serves as the version marker, so installing
        // a new APK changes it.
        String currentVersion = String.valueOf(new File(BwbxUtil.appContext.getPackageResourcePath()).lastModified());
        Log.d("lbplatform BwbxUtil", "lastVersion:" + lastVersion + ", currentVersion:" + currentVersion);
        if (currentVersion != null && !currentVersion.equals(lastVersion) && !GameSdk.isRunningOnVm(BwbxUtil.appContext)) {
            // On the first run only the marker is stored. When a previous marker exists, the cache
            // is checked and reset and the saved baseUrl is dropped, so it is fetched again.
            if (lastVersion != null) {
                Log.d("lbplatform BwbxUtil", "check cache");
                BwbxUtil.checkCacheUpdate();
                BwbxUtil.resetCacheState();
                BwbxUtil.appContext.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("baseUrl").commit();
            }
            sp_extractInfo.edit().putString("lastVersionBwbx", currentVersion).commit();
        }

        SharedPreferences sp_dloadInfo = BwbxUtil.appContext.getSharedPreferences("excl_lb_dloadInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // A stored success with a missing or incomplete cache clears both flags. The start
        // statistic and the full download then run again.
        if (sp_dloadInfo.getBoolean("success", false)) {
            if (!new File(BwbxUtil.getCachePath(BwbxUtil.appContext)).exists() || BwbxUtil.isCacheIncomplete()) {
                sp_dloadInfo.edit().putBoolean("downloadStartStatistics", false).commit();
                sp_dloadInfo.edit().putBoolean("success", false).commit();
            } else {
                Log.d("lbplatform BwbxUtil", "load finished");
                return;
            }
        }

        // The start statistic (1) is sent once per download cycle. A completed pass sends 2 and
        // clears this flag for the next cycle.
        if (!sp_dloadInfo.getBoolean("downloadStartStatistics", false)) {
            GameUtilBuild.getIntance().bwbxDownloadStatistics(1);
            sp_dloadInfo.edit().putBoolean("downloadStartStatistics", true).commit();
        }
        ConnectivityManager connMgr = (ConnectivityManager) BwbxUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = connMgr.getActiveNetworkInfo();
        boolean showDialogAlways = SdkConfig.getBoolean(BwbxUtil.appContext, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
        if (activeNet == null || !activeNet.isConnected()) {
            Log.d("lbplatform BwbxUtil", "network not available");
            BwbxUtil.stopAutoDownload();
            return;
        } else if (!this.wifiOnly || (activeNet.getType() == ConnectivityManager.TYPE_WIFI && !showDialogAlways)) {
            if (BwbxUtil.fileList.size() > 0) {
                BwbxUtil.reorderOrigin();
            }
            for (String f : BwbxUtil.fileList) {
                if (BwbxUtil.engineChecked) {
                    Log.d("lbplatform BwbxUtil", "cancel download");
                    countDownload = 0;
                    break;
                }
                NetworkInfo activeNet2 = connMgr.getActiveNetworkInfo();
                if (activeNet2 == null || !activeNet2.isConnected()) {
                    Log.d("lbplatform BwbxUtil", "network not available now");
                    // A lost connection marks the run incomplete and ends it.
                    countDownload = 0;
                    break;
                } else if (this.wifiOnly && activeNet2.getType() != ConnectivityManager.TYPE_WIFI) {
                    Log.d("lbplatform BwbxUtil", "wifi not available now");
                    countDownload = 0;
                    BwbxUtil.downloadingName = null;
                    BwbxUtil.mainHandler.removeMessages(4);
                    Message msg = BwbxUtil.mainHandler.obtainMessage(4);
                    msg.arg2 = 2;
                    BwbxUtil.mainHandler.sendMessageDelayed(msg, 0);
                    break;
                }
                if (BwbxUtil.DEBUG) {
                    Log.d("lbplatform BwbxUtil", "f=" + f);
                }
                // Each file gets a fresh retry budget.
                BwbxUtil.retryLeft = BwbxUtil.maxRetry;
                String filePart = BwbxUtil.getCachePath(BwbxUtil.appContext) + f + ".dload";
                File partFile = new File(filePart);
                // Strips ".dload" to get the final name; files already present are skipped.
                File targetFile = new File(filePart.substring(0, filePart.lastIndexOf('.')));
                if (!targetFile.exists()) {
                    if (partFile.exists()) {
                        partFile.delete();
                    }
                    synchronized (BwbxUtil.downloadLock) {
                        // skip the file that is already being fetched elsewhere
                        if (f.equals(BwbxUtil.pendingName)) {
                            continue;
                        }
                        // Set under downloadLock, so the pendingName check above and this claim
                        // cannot interleave with the other party using the lock.
                        BwbxUtil.downloadingName = f;
                    }
                    String url = BwbxUtil.getBaseUrl() + BwbxUtil.encodeUrlPath(f);
                    while (true) {
                        long code = BwbxUtil.downloadFileSimple(filePart, url);
                        // A positive code is a successful transfer. A checksum mismatch turns it
                        // into ERR_MD5_MIS, so it takes the failure and retry path.
                        if (code > 0 && !BwbxUtil.checkFileMd5(f, filePart)) {
                            code = BwbxUtil.ERR_MD5_MIS;
                        }
                        if (BwbxUtil.DEBUG) {
                            Log.d("lbplatform BwbxUtil", "auto download " + f + " length=" + code);
                        }
                        if (code > 0) {
                            partFile.renameTo(targetFile);
                            if (!targetFile.exists()) {
                                Log.d("lbplatform BwbxUtil", "rename file failed: " + targetFile.getPath());
                                BwbxUtil.handleDownloadFailed(BwbxUtil.ERR_RENAME_FAIL, BwbxUtil.lastResponseCode, url);
                            } else {
                                BwbxUtil.downloadedProgress();
                            }
                            synchronized (BwbxUtil.downloadLock) {
                                // Wakes a thread waiting on downloadLock when forceProgress is
                                // set.
                                if (BwbxUtil.forceProgress) {
                                    BwbxUtil.downloadLock.notify();
                                }
                                break;
                            }
                        }
                        BwbxUtil.handleDownloadFailed(code, BwbxUtil.lastResponseCode, url);
                        synchronized (BwbxUtil.downloadLock) {
                            // Example: with maxRetry 2, the file is tried twice on the current
                            // path, switched once to the backup path with two more tries, then
                            // skipped.
                            BwbxUtil.retryLeft--;
                            if (BwbxUtil.retryLeft > 0) {
                                continue;
                            }
                            // If the backup path has also failed and fallback is allowed, the
                            // backup state and its saved flag are cleared and the file is skipped.
                            // If already on backup without fallback, it is skipped directly.
                            if (BwbxUtil.usePathBackup && BwbxUtil.fallbackAllowed) {
                                BwbxUtil.clearPathBackupState();
                                BwbxUtil.appContext.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("usePathBk").commit();
                            } else if (!BwbxUtil.usePathBackup) {
                                // The backup path is switched on, the URL rebuilt, the choice
                                // persisted in excl_lb_domain and the retries refilled.
                                BwbxUtil.enablePathBackup();
                                url = BwbxUtil.getBaseUrl() + BwbxUtil.encodeUrlPath(f);
                                BwbxUtil.appContext.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("usePathBk", true).commit();
                                BwbxUtil.retryLeft = BwbxUtil.maxRetry;
                                continue;
                            }
                            // Skipping a file marks the whole pass incomplete and stops the loop,
                            // so later files wait for the next pass.
                            Log.d("lbplatform BwbxUtil", "auto dload failed, skip " + f);
                            countDownload = 0;
                            break;
                        }
                    }
                }
            }
            // Reached only when no break happened. The pass is stored as successful, statistic 2
            // is sent, and the start flag is reset.
            if (countDownload != 0) {
                Log.d("lbplatform BwbxUtil", "load finish");
                sp_dloadInfo.edit().putBoolean("success", true).commit();
                GameUtilBuild.getIntance().bwbxDownloadStatistics(2);
                sp_dloadInfo.edit().putBoolean("downloadStartStatistics", false).commit();
                return;
            }
            BwbxUtil.stopAutoDownload();
        } else {
            Log.d("lbplatform BwbxUtil", "wifi not available");
            BwbxUtil.stopAutoDownload();
            // This branch means downloading is not allowed now; either the dialog is shown at once
            // or message 4 is queued.
            boolean firstDialogWithoutWifi = SdkConfig.getBoolean(BwbxUtil.appContext, "SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX", true);
            // In this branch wifi implies SHOW_FIRST_DIALOG_ALWAYS_BWBX, so the condition holds
            // only on non-wifi when SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX is false and the always
            // flag is off. Every other case posts message 4 with arg2 1 after 8 seconds.
            if ((activeNet.getType() == ConnectivityManager.TYPE_WIFI || !firstDialogWithoutWifi) && !showDialogAlways) {
                BwbxUtil.scheduleDownloadLater();
                BwbxUtil.showDownloadDialog();
                return;
            }
            BwbxUtil.mainHandler.removeMessages(4);
            Message msg2 = BwbxUtil.mainHandler.obtainMessage(4);
            msg2.arg2 = 1;
            BwbxUtil.mainHandler.sendMessageDelayed(msg2, 8000L);
        }
    }

}
