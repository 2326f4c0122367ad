/*
 * Receives broadcasts whose action is the app's package name plus a suffix, and hands each one to
 * a BwbxUtil step: start a full download, defer it and show the dialog, cancel, or report a user
 * click. Any other action is only logged.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        Log.d("lbplatform BwbxUtil", "action=" + act);
        if (act.equals(BwbxUtil.appContext.getPackageName() + ".action.DOWNLOAD_ALL")) {
            // Clearing engineChecked lets AutoDownloadThread's file loop run. Setting it true, as
            // the cancel action does, makes that loop stop before its next file.
            BwbxUtil.engineChecked = false;
            BwbxUtil.downloadAll(false);
        } else if (act.equals(BwbxUtil.appContext.getPackageName() + ".action.DOWNLOAD_ALL_LATER")) {
            BwbxUtil.scheduleDownloadLater();
            BwbxUtil.showDownloadDialog();
        } else if (act.equals(BwbxUtil.appContext.getPackageName() + ".action.CANCEL_DOWNLOAD_ALL")) {
            BwbxUtil.engineChecked = true;
        } else if (act.equals(BwbxUtil.appContext.getPackageName() + ".action.USER_CLICK")) {
            BwbxUtil.userClick(intent.getIntExtra("dtype", 0), intent.getIntExtra("ctype", 0));
        }
    }
}
