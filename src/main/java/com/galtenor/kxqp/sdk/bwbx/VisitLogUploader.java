/*
 * When notify switch 4 is on, it starts UnityAssetRedirector logging and, with mounted external
 * storage, loops forever. Every five minutes it appends the visited-file list to VisitedFiles.txt
 * on the SD path and closes BwbxUtil's shared newContent writers. It then zips VisitedFiles.txt
 * and newContent.txt into "<channel>_<userId>.zip" and hands the archive to
 * BwbxUtil.zipAndUploadLogs. The switch is checked again each cycle.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameUtilBuild;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

final class VisitLogUploader extends Thread {
    @Override
    public final void run() {
        Log.d("lbplatform BwbxUtil", "Switch:" + GameUtilBuild.getIntance().getNotifySwitch(4));
        if (GameUtilBuild.getIntance().getNotifySwitch(4)) {
            UnityAssetRedirector.startLogging();
            try {
                // Only mounted external storage starts the loop; otherwise the
                // thread ends at once.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    while (true) {
                        // Each cycle waits 300000 ms (five minutes) before doing any work, so
                        // nothing is written for the first five minutes.
                        Thread.sleep(300000);
                        String fVisited = BwbxUtil.getSdPath() + "/VisitedFiles.txt";
                        String fNew = BwbxUtil.getSdPath() + "/newContent.txt";
                        // With the switch off the cycle only sleeps again, so turning it off
                        // pauses uploads without ending the thread.
                        if (!GameUtilBuild.getIntance().getNotifySwitch(4)) {
                            continue;
                        } else {
                            String fileName = UnityAssetRedirector.getVisitedFiles();
                            Log.d("lbplatform BwbxUtil", "visitedFile:" + fileName);
                            // An empty visited list writes nothing, but the zip step below still
                            // runs if either file exists.
                            if (fileName.length() > 0) {
                                FileWriter fw = new FileWriter(fVisited, true);
                                BufferedWriter bufW = new BufferedWriter(fw);
                                try {
                                    bufW.write(fileName);
                                    bufW.newLine();
                                    bufW.flush();
                                } finally {
                                    bufW.close();
                                    fw.close();
                                }
                            }
                            // Closing and nulling the shared writers flushes newContent.txt before
                            // it is zipped, and lets another writer reopen it.
                            if (BwbxUtil.newContentFw != null) {
                                BwbxUtil.newContentFw.close();
                                BwbxUtil.newContentFw = null;
                            }
                            if (BwbxUtil.newContentBufw != null) {
                                BwbxUtil.newContentBufw.close();
                                BwbxUtil.newContentBufw = null;
                            }
                            File visitedF = new File(fVisited);
                            File newF = new File(fNew);
                            if (!visitedF.exists() && !newF.exists()) {
                                Log.d("lbplatform BwbxUtil", "2 files don't exist");
                            } else {
                                // Example: channel "c1" and user 42 give "<sdPath>/c1_42.zip".
                                BwbxUtil.zipAndUploadLogs(new File[]{visitedF, newF}, BwbxUtil.getSdPath() + "/" + GameUtilBuild.getApkMainCh(BwbxUtil.appContext) + "_" + GameUtilBuild.getIntance().getUserId() + ".zip");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
