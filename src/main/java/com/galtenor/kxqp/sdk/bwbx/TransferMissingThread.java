/*
 * Reports a missing file to a fileforward.php endpoint on its own thread. The request carries the
 * channel, user, version code, installed APK MD5, client channel, package name, and the encoded
 * target and local file names. The response body is read and ignored. A non-200 status or any
 * exception is only logged.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.util.Log;

import com.galtenor.kxqp.sdk.GameUtilBuild;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class TransferMissingThread extends Thread {
    final String targetFile;
    final String localFile;

    TransferMissingThread(String targetFile, String localFile) {
        this.targetFile = targetFile;
        this.localFile = localFile;
    }

    @Override
    public final void run() {
        try {
            GameUtilBuild gb = GameUtilBuild.getIntance();
            String url = GameUtilBuild.getSpareDomain(BwbxUtil.appContext);
            if (!(url == null || url.length() <= 0)) {
                url = "http://sdk." + url + "/fileforward.php";
            } else {
                url = GameUtilBuild.getOpenUrl(BwbxUtil.appContext) + "/fileforward.php";
            }
            StringBuilder sb = new StringBuilder(url);
            sb.append("?chid=" + GameUtilBuild.getApkMainCh(BwbxUtil.appContext));
            sb.append("&uid=" + gb.getUserId());
            sb.append("&vercode=" + BwbxUtil.versionCode);
            // MD5 of the installed APK file at getPackageResourcePath.
            sb.append("&md5=" + BwbxUtil.computeFileMd5(BwbxUtil.appContext.getPackageResourcePath()));
            sb.append("&cpmeta=" + gb.getClientChId());
            sb.append("&pkg=" + BwbxUtil.appContext.getPackageName());
            // Only tf and lf are URL-encoded; the other values go into the query as they are.
            sb.append("&tf=" + URLEncoder.encode(this.targetFile, "UTF-8"));
            sb.append("&lf=" + URLEncoder.encode(this.localFile, "UTF-8"));
            Log.d("lbplatform BwbxUtil", "transferMissing getURL:" + sb.toString());
            HttpPost post = new HttpPost(sb.toString());
            // Every parameter travels in the URL's query string; the POST has no body.
            HttpResponse response = new DefaultHttpClient().execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                EntityUtils.toString(response.getEntity());
                return;
            } else {
                Log.d("lbplatform BwbxUtil", "transferMissing  error status:" + response.getStatusLine().getStatusCode());
                return;
            }
        } catch (Exception e) {
            Log.d("lbplatform BwbxUtil", "transferMissing Exception:");
            e.printStackTrace();
        }
    }

}
