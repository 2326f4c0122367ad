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

    TransferMissingThread(String str, String str2) {
        this.targetFile = str;
        this.localFile = str2;
    }

    @Override
    public final void run() {
        try {
            GameUtilBuild intance = GameUtilBuild.getIntance();
            String mBaseUrl = GameUtilBuild.getSpareDomain(BwbxUtil.appContext);
            // A non-empty spare domain is used as "sdk.<domain>"; otherwise the open URL is used.
            if (!(mBaseUrl == null || mBaseUrl.length() <= 0)) {
                mBaseUrl = "http://sdk." + mBaseUrl + "/fileforward.php";
            } else {
                mBaseUrl = GameUtilBuild.getOpenUrl(BwbxUtil.appContext) + "/fileforward.php";
            }
            StringBuilder stringBuffer = new StringBuilder(mBaseUrl);
            stringBuffer.append("?chid=" + GameUtilBuild.getApkMainCh(BwbxUtil.appContext));
            stringBuffer.append("&uid=" + intance.getUserId());
            stringBuffer.append("&vercode=" + BwbxUtil.versionCode);
            // The APK's MD5 is computed on each request, reading the whole package file.
            stringBuffer.append("&md5=" + BwbxUtil.computeFileMd5(BwbxUtil.appContext.getPackageResourcePath()));
            stringBuffer.append("&cpmeta=" + intance.getClientChId());
            stringBuffer.append("&pkg=" + BwbxUtil.appContext.getPackageName());
            stringBuffer.append("&tf=" + URLEncoder.encode(this.targetFile, "UTF-8"));
            stringBuffer.append("&lf=" + URLEncoder.encode(this.localFile, "UTF-8"));
            Log.d("lbplatform BwbxUtil", "transferMissing getURL:" + stringBuffer.toString());
            HttpPost post = new HttpPost(stringBuffer.toString());
            HttpResponse response = new DefaultHttpClient().execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                // The body is read only to consume the response; its content is not used.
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
