/*
 * Checks whether the app is in the foreground, then either starts a wifi download or signals the
 * handler about a non-wifi network. In the background it re-queues idleRunnable after
 * pollIntervalMs. With no connection in the foreground it does nothing.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.util.Log;

final class NetworkCheckTask implements Runnable {
    @Override
    public final void run() {
        // Drops any queued idleRunnable, so at most the one re-posted below stays pending.
        BwbxUtil.mainHandler.removeCallbacks(BwbxUtil.idleRunnable);
        Log.d("lbplatform BwbxUtil", "mUpdateCallBack enter");
        if (BwbxUtil.isForwardground(BwbxUtil.appContext)) {
            ConnectivityManager cm = (ConnectivityManager) BwbxUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = cm.getActiveNetworkInfo();
            if (activeNet != null && activeNet.isConnected()) {
                // Any connected network other than wifi posts message 4 with arg2 2 instead of
                // downloading.
                if (activeNet.getType() != ConnectivityManager.TYPE_WIFI) {
                    BwbxUtil.mainHandler.removeMessages(4);
                    Message msg = BwbxUtil.mainHandler.obtainMessage(4);
                    msg.arg2 = 2;
                    BwbxUtil.mainHandler.sendMessageDelayed(msg, 0);
                } else {
                    BwbxUtil.downloadAll(true);
                }
            }
        } else {
            BwbxUtil.mainHandler.postDelayed(BwbxUtil.idleRunnable, BwbxUtil.pollIntervalMs);
        }
    }
}
