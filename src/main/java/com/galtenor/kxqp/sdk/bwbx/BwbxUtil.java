/*
 * Serves game asset files that the installed package lacks. Callers resolve a path through
 * getMissingFile, which maps it into a cache directory and, when the file is absent, has
 * downloadMissingFile obtain it from the bundled lbres.zip, from a full-package zip registered by
 * setFull, or over HTTP from a host chosen by getBaseUrl. init must run first: it stores
 * appContext, loads the expected md5 list, picks the engine redirector and decides between a
 * background bulk download and a user-confirmed full download. All state lives in static fields
 * shared across threads; downloadLock and retryLock let a downloading thread block until the UI
 * calls userDownload or userRetry, and mainHandler carries numbered messages to the main thread.
 * Failures come back as negative ERR_* codes in place of byte counts.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.sdk.GameUtilBuild;
import com.galtenor.kxqp.sdk.SdkConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class BwbxUtil {

    /**
     * Set by init, or by downloadFullRes when still null; most methods here dereference it without
     * a check, so they can only run after one of those.
     */
    static Context appContext;
    /**
     * Action suffixes; the package name is prepended where they are used (for example
     * "<pkg>.action.QUERY_USER"), so each app hears only its own broadcasts. ACTION_PLAT_DO is the
     * one complete action string, and ACTION_DATA through ACTION_URL are extra keys rather than
     * actions.
     */
    public static final String ACTION_QUERY_USER = ".action.QUERY_USER";
    public static final String ACTION_QUERY_RETRY = ".action.QUERY_RETRY";
    public static final String ACTION_DOWNLOAD_ALL = ".action.DOWNLOAD_ALL";
    public static final String ACTION_DOWNLOAD_ALL_LATER = ".action.DOWNLOAD_ALL_LATER";
    public static final String ACTION_CANCEL_DOWNLOAD_ALL = ".action.CANCEL_DOWNLOAD_ALL";
    public static final String ACTION_PLAT_DO = "com.galtenor.open.action.PLAT_DO";
    public static final String ACTION_PRE_FETCH = ".action.PRE_FETCH";
    public static final String ACTION_FINISHED = ".action.FINISHED";
    public static final String ACTION_DATA = "data";
    public static final String ACTION_TYPE = "type";
    public static final String ACTION_SIZE = "size";
    public static final String ACTION_PROGRESS = "progress";
    public static final String ACTION_URL = "url";
    public static final String ACTION_USER_RETRY = ".action.USER_RETRY";
    public static final String ACTION_USER_ACTION = ".action.USER_ACTION";
    public static final String ACTION_USER_CLICK = ".action.USER_CLICK";
    
    /**
     * Opened lazily by writeVisitedFiles and kept open for later calls, so the file path passed on
     * the first call is the one every later call writes to.
     */
    public static BufferedWriter newContentBufw = null; //写文件
    /**
     * Retry state for uploadLogFiles: failure marks the last attempt as failed and count tracks
     * retries; both are reset after a success or after the final retry.
     */
    public static boolean failure = false;
    public static int count = 0;
    public static FileWriter newContentFw=null;  //写文件
    
    /**
     * fullZipFile and fullVer are set together by setFull; a non-null fullVer makes
     * downloadFileHttp try extracting from fullZipFile before using the network, and sends
     * showProgressDialog down its handler path. resZipFile is opened lazily from lbres.zip.
     */
    private static ZipFile fullZipFile = null;
    private static ZipFile resZipFile = null;
    private static String fullVer = null;

    /**
     * Cache path of the file downloadMissingFile is currently fetching; downloadFileHttp compares
     * its target path against it to decide whether progress UI applies. Set to "" once all retries
     * fail.
     */
    private static String currentLocalPath = null;
    private static String currentDownloadUrl = null;
    /**
     * downloadingName is compared under downloadLock so that a second request for the file already
     * being downloaded waits instead of starting a duplicate transfer; pendingName records the
     * most recent other request.
     */
    static String downloadingName = null;
    static String pendingName = null;
    /**
     * downloadMissingFile waits on this monitor after each failed attempt until userRetry notifies
     * it.
     */
    private static Object retryLock = new Object();
    /**
     * Guards the downloadingName check and is the monitor downloadMissingFile waits on until
     * userDownload notifies.
     */
    static Object downloadLock = new Object();
    /**
     * Maps a normalized asset path such as "assets/res/a.png" to its expected md5, or to null when
     * none is known. If it is still empty after init, the SDK runs in record mode. fileList holds
     * the same names in list order.
     */
    static Map md5Map = new TreeMap();
    static List<String> fileList = new ArrayList<String>();
    /**
     * Paths already appended to fileSet.txt; doRecord checks it to avoid writing duplicate lines.
     * It is loaded only in record mode.
     */
    private static List recordList = new ArrayList();
    private static boolean sdkReady = true;
    /**
     * Raised while a thread waits on a file that another thread is downloading, so
     * downloadFileHttp shows progress for that transfer even though its path differs from
     * currentLocalPath.
     */
    static boolean forceProgress = false;
    public static boolean DEBUG = true;
    /**
     * True from the moment downloadAll starts an AutoDownloadThread until stopAutoDownload clears
     * it; while true, downloadAll starts no second thread.
     */
    static boolean prefetching = false;
    static int versionCode = 0;
    /**
     * Primary and backup resource hosts, each stored with the tryflag suffix already appended and
     * cached in the "excl_lb_domain" preferences. usePathBackup chooses which one getBaseUrl
     * returns and is persisted as "usePathBk".
     */
    static String baseUrl = null;
    private static String baseUrlBackup = null;
    static boolean usePathBackup = false;
    /**
     * Set by notifyUserDownloadMissing and consumed by the next downloadMissingFile call, which
     * then resumes a bulk download, asking the user first unless on Wi-Fi.
     */
    static boolean userDialogPending = false;
    static boolean transferDone = false;

    public static int ACTION_TYPE_QUERY = 1;
    public static int ACTION_TYPE_PROGRESS = 2;
    public static int ACTION_TYPE_DOWNLOAD_FULL = 3;
    public static int ACTION_TYPE_CHECK_FOREGROUND = 4;
    public static int ACTION_TYPE_CANCEL_CHECK_FOREGROUND = 5;
    public static int ACTION_TYPE_CLEAN_EXIT = 6;
    public static int ACTION_TYPE_DOWNLOAD_MISSING = 7;
    public static int ACTION_TYPE_SWITCH_FULL = 8;
    public static int ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI = 9;
    public static int ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER = 10;
    public static int ACTION_TYPE_DOWNLOAD_ALL_RES = 11;
    public static int ACTION_TYPE_PRELOAD_DIALOG = 12;
    private static int statusIdle = 0;
    private static int statusRunning = 1;
    private static int statusDone = 2;

    /**
     * Number of download attempts downloadMissingFile makes for one file before it gives up.
     */
    static int maxRetry = 3;
    /**
     * How long a burst of downloads may run before the progress UI appears, unless
     * SHOW_LOADING_PROGRESS_BWBX_IMMEDIATELY is set.
     */
    private static int progressIntervalMs = 15*1000;
    /**
     * 1 MiB; downloadMissingFile compares it against downloadedBytes, not against disk space,
     * before resuming a bulk download.
     */
    private static int minFreeSpace = 1024*1024;
    /**
     * Delay before idleRunnable runs when it is posted by scheduleDownloadLater.
     */
    static int pollIntervalMs = 10*1000;
    /**
     * When the 20th missing-file request arrives within 5 minutes of initTime, message 5 is posted
     * once, provided CHECK_OLD_USER_AUTO is set.
     */
    private static int oldUserWindowMs = 5*60*1000;
    private static int oldUserCheckCount = 20;

    /**
     * Sum of the positive results of downloadFileHttp, including bytes extracted from the full
     * zip.
     */
    static long downloadedBytes = 0l;
    private static int missingCount = 0;
    /**
     * Number of files finished, used as the numerator in downloadedProgress; resetCacheState
     * reseeds it from the cache directory's file count.
     */
    static int downloadedFileCount = 0;
    private static int lastProgressPercent = 0;
    static int retryLeft = maxRetry;
    /**
     * Start of the current download burst and end time of the last download; a download that
     * starts within 3 s of the previous one's end counts as part of the same burst.
     */
    private static long downloadStartTime = 0l;
    private static long lastActivityTime = 0l;
    /**
     * Recorded only on the first init, so a repeated init does not restart the old-user window.
     */
    private static long initTime = 0l;
    /**
     * Set when showProgressDialog broadcasts a progress query; while it is set, each finished
     * download reschedules handler messages 1 and 2.
     */
    static boolean progressShowing = false;
    private static boolean autoDownload = true;


    /**
     * Lets showProgressDialog post message 3 only once per burst in full-package mode;
     * downloadFileHttp sets it again whenever a new burst begins.
     */
    private static boolean progressReady = true;

    private static boolean legacyFlag = false;

    /**
     * userAction stores its result here and wakes a thread waiting on userActionLock.
     */
    private static Object userActionLock = new Object();
    private static int userActionResult = 0;

    /**
     * Kept negative so they can share a return value with byte counts: any download result of 0 or
     * less is a failure, and -1 stands for any other exception.
     */
    public static int ERR_NETWORK = -2;
    public static int ERR_SPACE_NOT_ENOUGH = -3;
    public static int ERR_TIMEOUT = -4;
    public static int ERR_MD5_MIS = -5;
    public static int ERR_RENAME_FAIL = -6;
    public static int ERR_RET_CODE = -7;

    static boolean engineChecked = false;
    private static boolean oldUserChecked = false;
    private static boolean fullDownloadRequested = false;
    /**
     * Values read from origSize.txt. Zero means not read yet, so a missing or empty asset is
     * re-read on every call.
     */
    private static long cachedBaseSize = 0l;
    private static long cachedResSize = 0l;
    /**
     * First line of the "tryflag" asset, appended to every base URL; whether that asset exists is
     * also how the code decides it is a small package.
     */
    private static String tryFlagContent = null;
    /**
     * HTTP status of the latest downloadFileHttp or downloadFileSimple call, forwarded to
     * handleDownloadFailed.
     */
    static int lastResponseCode = 0;

    public static int DIALOG_TYPE_FIRST = 1;
    public static int DIALOG_TYPE_SECOND = 2;
    public static int DIALOG_TYPE_OLD_USER = 3;
    public static int DIALOG_TYPE_OLD_USER_FIRST = 4;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_UNKNOWN = 5;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_MD5_MIS = 6;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_ERR_NETWORK = 7;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_TIMOUT = 8;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_SPACE_NOT_ENOUGH = 9;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_RENAME_FAIL = 10;
    public static int DIALOG_TYPE_SWITCH_MOBILE = 11;
    
    /**
     * Computed once by getFreeCachePath and reused for the rest of the process.
     */
    private static String freeCachePath = null;
    /**
     * Whether a failed download may still switch to the backup host; it is cleared after the retry
     * loop switches back, and by clearPathBackupState.
     */
    static boolean fallbackAllowed = true;
    
    /**
     * Bound to the main looper. Code here removes a pending message code before sending it again,
     * so at most one message of each numbered code (1–6) is queued.
     */
    static Handler mainHandler = new BwbxMessageHandler(Looper.getMainLooper());
    
    /**
     * Posted by scheduleDownloadLater; removing callbacks first keeps at most one copy pending.
     */
    static final Runnable idleRunnable = new NetworkCheckTask();

    /**
     * Registered at the end of init for the package-scoped download and user-click actions.
     */
    private static BroadcastReceiver downloadReceiver = new ActionReceiver();
    
    /**
     * Scans the installed APK's zip entries for any name containing "libunity.so"; init takes the
     * Unity path when one is found. If the APK cannot be read, the result is false, which selects
     * the Cocos path.
     */
    private static boolean hasUnityLib() {
        ZipFile file = null;
        try {
            String path = appContext.getApplicationInfo().sourceDir;
            file = new ZipFile(path);
            Enumeration enu = file.entries();
            while (enu.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) enu.nextElement();
                String name = ze.getName();
                if(name.indexOf("libunity.so", 0) != -1) {
                    file.close();
                    return true;
                }
            }
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Runs its work only while md5Map is empty, so a repeated init does not add duplicate names to
     * fileList.
     */
    private static void loadLocalFileList() {
        if(appContext != null) {
            if(md5Map.isEmpty()) {
                try {
                    InputStream is = appContext.getResources().getAssets().open("localData.png");
                    byte[] bytes;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The asset is a packed list: the first 261 bytes are skipped, and the rest is
                    // XORed with this repeating key before it is read as text lines.
                    bytes = "{&$%!5(h^#$<!#c*?@6@".getBytes();
                    int len = bytes.length;
                    int c;
                    int j = 0;
                    byte[] cache = new byte[1024];
                    is.skip(261);
                    while ((c = is.read(cache)) != -1) {
                        for (int i = 0; i < c; i++) {
                            // j keeps counting across reads, so the key position carries on from
                            // one 1024-byte chunk to the next instead of restarting at zero.
                            cache[i] ^= bytes[j++%len];
                        }
                        baos.write(cache, 0, c);
                    }
                    baos.flush();
                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    InputStreamReader isr = new InputStreamReader(bais);
                    BufferedReader br = new BufferedReader(isr);
                    String str;
                    // Each line becomes a key in md5Map and an entry in fileList, in file order.
                    // Lines that take the else branch keep the whole line as the name with a null
                    // md5, which checkFileMd5 accepts without verifying.
                    do {
                    	str = br.readLine();
                        if (str != null) {
                            int len2 = str.length();
                            String name = null;
                            String md5 = null;
                            int lastIdx = str.indexOf(' ');
                            if (lastIdx == ' ' && lastIdx != len2 - 1) {
                                name = str.substring(lastIdx + 1);
                                md5 = str.substring(0, lastIdx);
                            } else {
                                name = str;
                            }
                            md5Map.put(name, md5);
                            fileList.add(name);
                        }
                    } while (str != null);
                    br.close();
                    baos.close();
                    Log.d("lbplatform BwbxUtil", "fileSet size:" + md5Map.size());
                } catch (Exception e) {
                    // When the asset is missing or cannot be read, md5Map stays empty, the block
                    // below runs and the SDK ends up in record mode.
                    Log.d("lbplatform BwbxUtil", "no localData");
                }
            }
            // Record mode: fileSet.txt on external storage holds the paths doRecord wrote in
            // earlier runs; loading them into recordList stops doRecord from writing them again.
            if(md5Map.isEmpty()) {
                try {
                    File fileset = new File(getSdPath() + "/fileSet.txt");
                    if(fileset.exists()) {
                        InputStreamReader isr = new InputStreamReader(new FileInputStream(fileset));
                        BufferedReader br = new BufferedReader(isr);
                        String str;
                        do {
                            str = br.readLine();
                            if (str != null) {
                                recordList.add(str);
                            }
                        } while (str != null);
                        br.close();
                        Log.d("lbplatform BwbxUtil", "recordList size:" + recordList.size());
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * In full-package mode, posts message 3 once per burst, gated by progressReady. Otherwise,
     * unless a full download was requested, it cancels message 2 and broadcasts a QUERY_USER
     * progress query with progress 1, then marks progressShowing.
     */
    private static void showProgressDialog() {
        if(fullVer != null) {
            if(progressReady) {
                progressReady = false;
                mainHandler.removeMessages(3);
                Message msg = mainHandler.obtainMessage(3);
                mainHandler.sendMessageDelayed(msg, 0l);
            }
        } else if(!fullDownloadRequested) {
            mainHandler.removeMessages(2);
            Intent intent = new Intent(appContext.getPackageName() + ACTION_QUERY_USER);
            intent.putExtra(ACTION_TYPE, ACTION_TYPE_PROGRESS);
            intent.putExtra(ACTION_PROGRESS, 1);
            appContext.sendBroadcast(intent);
            progressShowing = true;
        }
    }

    static void hideProgress() {
        progressShowing = false;
    }

    /**
     * Resolves the host for the current mode in this order: the in-memory value, the
     * "excl_lb_domain" preferences, fetchBaseUrls, and finally the default host plus the tryflag
     * suffix. The default is written into baseUrl even when the backup host was requested.
     */
    static String getBaseUrl() {
        String actualBaseUrl = null;
        if(usePathBackup) {
            if(baseUrlBackup == null) {
                SharedPreferences prefs = appContext.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE);
                baseUrlBackup = prefs.getString("baseUrlBk", null);
            }
            if(baseUrlBackup == null) {
                fetchBaseUrls();
            }
            actualBaseUrl = baseUrlBackup;
        } else {
            if(baseUrl == null) {
                SharedPreferences prefs = appContext.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE);
                baseUrl = prefs.getString("baseUrl", null);
            }
            if(baseUrl == null) {
                fetchBaseUrls();
            }
            actualBaseUrl = baseUrl;
        }
        if(actualBaseUrl == null) {
            StringBuffer sb = new StringBuffer("http://resources.example/");
            sb.append(readTryFlag());
            // fallback to default host
            baseUrl = sb.toString();
            actualBaseUrl = baseUrl;
            Log.d("lbplatform BwbxUtil", "fallback to default baseUrl=" + baseUrl);
        }
        return actualBaseUrl;
    }

    /**
     * Only flips the in-memory flag, which the next getBaseUrl call honours; unlike the switch in
     * downloadMissingFile, it is not persisted to "usePathBk".
     */
    static void enablePathBackup() {
        usePathBackup = true;
    }

    /**
     * Also clears fallbackAllowed, so after a failure the retry loop in downloadMissingFile stays
     * on the primary host instead of switching.
     */
    static void clearPathBackupState() {
        usePathBackup = false;
        fallbackAllowed = false;
    }

    /**
     * Synchronized so concurrent callers do not issue parallel domain queries. The loop stops once
     * baseUrl is non-null, so when only baseUrlBackup is missing it returns without making a
     * request.
     */
    static synchronized void fetchBaseUrls() {
        for(int i = 0; i < 3 && baseUrl == null; i++) {
            // 查询url
            try {
                GameUtilBuild gb = GameUtilBuild.getIntance();
                // spare domain, if configured
                String url = GameUtilBuild.getSpareDomain(gb.getContext());
                // A configured spare domain takes precedence over the open URL as the host of
                // getresdomain.php.
                if(url != null && url.length() > 0) {
                    url = "http://sdk." + url + "/getresdomain.php";
                } else {
                    url = GameUtilBuild.getOpenUrl(appContext) + "/getresdomain.php";
                }

                StringBuilder sb = new StringBuilder(url);
                sb.append("?chid=" + GameUtilBuild.getApkMainCh(appContext));
                sb.append("&vercode=" + versionCode);
                sb.append("&cpmeta=" + gb.getClientChId());
                sb.append("&pkg=" + appContext.getPackageName());

                HttpGet httpRequest = new HttpGet(sb.toString());
                Log.d("lbplatform BwbxUtil", "getResourceBase URL:" + sb.toString() + ", retry=" + (i + 1));
                HttpResponse response = new DefaultHttpClient().execute(httpRequest);
                int retCode = response.getStatusLine().getStatusCode();
                // Only a 200 response is parsed, and the domain and domainbak attributes of the
                // last "uinfo" tag win. An empty body breaks out of the loop and ends the
                // remaining attempts.
                if(retCode == 200) {
                    //获取响应
                    String result = EntityUtils.toString(response.getEntity());
                    if(result == null || result.length() == 0) {
                        break;
                    }
                    XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
                    parser.setInput(new StringReader(result));   //设置输入
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if(parser.getName().equalsIgnoreCase("uinfo")) {
                                    baseUrl = parser.getAttributeValue(null, "domain");
                                    baseUrlBackup = parser.getAttributeValue(null, "domainbak");
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        eventType = parser.next();
                    }
                } else {
                    Log.d("lbplatform BwbxUtil", "retCode=" + retCode);
                }
                Log.d("lbplatform BwbxUtil", "baseUrl=" + baseUrl + " baseUrlBk=" + baseUrlBackup);
                // 保存
                if(baseUrl != null && baseUrl.length() > 0) {
                    baseUrl = baseUrl + readTryFlag();
                    if(baseUrlBackup != null) {
                        baseUrlBackup = baseUrlBackup + readTryFlag();
                    }
                    SharedPreferences prefs = appContext.getSharedPreferences("excl_lb_domain", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("baseUrl", baseUrl);
                    editor.putString("baseUrlBk", baseUrlBackup);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches the first line of the asset once it is non-empty. Without the asset the result is
     * null, and the asset is looked up again on every call.
     */
    private static String readTryFlag() {
        if(tryFlagContent != null && tryFlagContent.length() > 0) {
            return tryFlagContent;
        }
        AssetManager am = appContext.getAssets();
        try {
            InputStream inputStream = am.open("tryflag");
            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            tryFlagContent = br.readLine();
            isr.close();
            Log.d("lbplatform BwbxUtil", "path=" + tryFlagContent);
        } catch (IOException e) {
            Log.d("lbplatform BwbxUtil", "no tryflag");
        }
        return tryFlagContent;
    }


    /**
     * origSize.txt holds one line "resSize;baseSize". For example, "300;100" gives 300 when all is
     * true and 100 otherwise, and each value is cached in its own field.
     */
    static long getFullBytes(Context context, boolean all) {
        long size = 0l;
        if(all && cachedResSize > 0) {
            size = cachedResSize;
        } else if(!all && cachedBaseSize > 0) {
            size = cachedBaseSize;
        } else {
            AssetManager am = context.getAssets();
            try {
                InputStream inputStream = am.open("origSize.txt");
                InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String numStr = br.readLine();
                String strarray[] = numStr.split(";");
                Log.d("lbplatform BwbxUtil", "strarray[0]:" + strarray[0] + " strarray[1]:" + strarray[1]);
                // first element is res size, second is base size.
                if(all) {
                    size = Long.parseLong(strarray[0]);
                } else {
                    size = Long.parseLong(strarray[1]);
                }

                isr.close();
                Log.d("lbplatform BwbxUtil", "size=" + size);
            } catch (IOException e) {
                Log.d("lbplatform BwbxUtil", "no origSize");
            }
            if(all) {
                cachedResSize = size;
            } else {
                cachedBaseSize = size;
            }
        }
        return size;
    }

    /**
     * A failed zip step does not stop the upload; uploadLogFiles is then called with whatever is
     * at zipPath.
     */
    static void zipAndUploadLogs(File[] logFiles, String zipPath) {
        try {
            GameUtilBuild.zipFiles(logFiles, new File(zipPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadLogFiles(logFiles, zipPath);
    }

    /**
     * Posts zipPath as one multipart part named "logfile", followed by the closing boundary. After
     * a 200 response it deletes the source log files, not the zip.
     */
    private static void uploadLogFiles(File[] logFiles, String available_filepath) {
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINEND = "\r\n";
        String CHARSET="UTF-8";
        String MULTIPART_FORM_DATA="multipart/form-data";
        try {
            URL url = new URL("http://upload.example/uploadlogv3.php");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";" + "boundary=" + BOUNDARY);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            if(available_filepath != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINEND);
                sb.append("Content-Disposition: form-data; name=\"logfile\"; filename=\"" + available_filepath + "\"" + LINEND);
                sb.append("Content-Type: application/octet-stream;chartset=" + CHARSET + LINEND);
                sb.append(LINEND);
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(available_filepath);
                byte[] bytes = new byte[1024];
                int len = 0;
                while((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
                is.close();
                dos.write(LINEND.getBytes());
            }
            byte[] endData = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
            dos.write(endData);
            dos.flush();
            int res = conn.getResponseCode();
            if(res==200) {
                for(File file : logFiles) {
                    if(file.exists()) {
                        file.delete();
                    }
                }
                Log.d("lbplatform BwbxUtil", "upload success");
                count = 0;
                failure = false;
            } else {
                failure = true;
            }
            conn.disconnect();
        } catch (Exception e) {
            failure = true;
            Log.d("lbplatform BwbxUtil", "failure:"+failure);
            e.printStackTrace();
        } finally {
            // Retries recursively. With three failures in a row, count goes 0→1 (second attempt),
            // then 1→2 (third attempt), and the third call resets count to 0 and failure to false,
            // so there are at most three attempts.
            if(failure && count <= 1){
                count ++;
                Log.d("lbplatform BwbxUtil", "visitedcount:"+count);
                uploadLogFiles(logFiles, available_filepath);
            }
            if(count > 1) {
                count = 0;
                failure = false;
            }
        }
    }



    /**
     * True only when the "tryflag" asset exists and the active network is connected Wi-Fi.
     */
    private static boolean isSmallPkgOnWifi(Context context) {
        try {
            context.getAssets().open("tryflag");
        } catch (IOException e) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.isAvailable()) {
            if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes url (or the matching entry of the full zip) to localPath and returns the number of
     * bytes written, or a negative ERR_* code, or -1 for other exceptions. It also drives the
     * burst timing and progress UI that the finally block and showProgressDialog share.
     */
    private static long downloadFileHttp(String localPath, String url) {
        if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "downloadFileHttp begin " + localPath + " baseUrl:" + baseUrl);
        long total = 0l;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected() || !info.isAvailable()) {
                return ERR_NETWORK;
            }
            long now = System.currentTimeMillis();
            // For example, if the previous download ended at 10,000 ms and this one starts at
            // 11,200 ms, it is within 3 s: the burst start is kept and the pending message 1 is
            // cancelled. Within 0.5 s, the pending messages 2 and 3 are dropped as well.
            if(now - lastActivityTime > 3*1000) {
                downloadStartTime = now;
                progressReady = true;
                Log.d("lbplatform BwbxUtil", "startTime=" + downloadStartTime);
            } else {
                Log.d("lbplatform BwbxUtil", "remove hide progress");
                mainHandler.removeMessages(1);
            }
            if(now - lastActivityTime < 0.5*1000) {
                Log.d("lbplatform BwbxUtil", "remove dload full");
                mainHandler.removeMessages(2);
                mainHandler.removeMessages(3);
            }
            File outFile = new File(localPath);
            // Any stale file at the target is removed before this attempt, so a failure before
            // writing leaves no old copy behind.
            outFile.getParentFile().mkdirs();
            if(outFile.exists()) {
                Log.d("lbplatform BwbxUtil", "delete existed " + localPath);
                outFile.delete();
                outFile = new File(localPath);
            }
            if(fullVer != null) {
                //从zip解压文件
                try {
                    // Derives the zip entry name from the temp path. For example,
                    // ".../pkg/assets/res/a.png.dl" becomes "assets/res/a.png": the text starts
                    // after the leading slash of "/assets/" and stops before the last dot, which
                    // drops the ".dl" suffix.
                    String zipName = localPath.substring(localPath.indexOf("/assets/") + 1, localPath.lastIndexOf('.'));
                    Log.d("lbplatform BwbxUtil", "entryName=" + zipName);
                    ZipEntry zipEntry = fullZipFile.getEntry(zipName);
                    OutputStream os = null;
                    InputStream is = null;
                    new File(localPath).getParentFile().mkdirs();
                    is = new BufferedInputStream(fullZipFile.getInputStream(zipEntry));
                    os = new BufferedOutputStream(new FileOutputStream(localPath));
                    int readLen = 0;
                    byte[] buf = new byte[1024];
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        os.write(buf, 0, readLen);
                    }
                    // The count comes from the entry's uncompressed size. On an md5 mismatch the
                    // extracted file is deleted and the method falls through to the HTTP download.
                    total = zipEntry.getSize();
                    is.close();
                    os.flush();
                    os.close();
                    if(!checkFileMd5(zipName, localPath)) {
                        total = 0;
                        new File(localPath).delete();
                    } else {
                        // extracted from the full package, no download needed
                        return total;
                    }
                } catch (Exception e) {
                    Log.d("lbplatform BwbxUtil", "extract failed:"+fullZipFile.getName());
                    e.printStackTrace();
                }
            }

            boolean showProgressImmediately = SdkConfig.getBoolean(appContext, "SHOW_LOADING_PROGRESS_BWBX_IMMEDIATELY", false);
            Log.d("lbplatform BwbxUtil", "showProgressImmediately:" + showProgressImmediately);
            // With the immediate-progress setting on, progress is shown before connecting, for the
            // file a caller is waiting on (its path starts with currentLocalPath) or while
            // forceProgress is set.
            if((BwbxUtil.forceProgress || localPath.startsWith(currentLocalPath)) && !progressShowing && showProgressImmediately == true) {
                showProgressDialog();
            }
            if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "start connect");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30*1000);
            conn.setReadTimeout(30*1000);
            if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "connecting...");
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            // Reading the content length opens the connection. It is -1 when the server declares
            // no length, in which case the free-space check passes.
            int length = conn.getContentLength();
            long freeSpace = getFreeSpace(localPath);
            if(length > freeSpace) {
                conn.disconnect();
                return ERR_SPACE_NOT_ENOUGH;
            }
            int responseCode = conn.getResponseCode();
            lastResponseCode = responseCode;
            if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "retCode:" + responseCode);
            if(responseCode == 200) {
                int bufSize = 8192;
                byte[] buf = new byte[bufSize];
                InputStream is = new BufferedInputStream(conn.getInputStream());
                String encoding = conn.getContentEncoding();
                if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "encoding:" + encoding);
                // Accept-Encoding was set explicitly, so Android's HttpURLConnection does not
                // decompress transparently, and gzip bodies are unwrapped here by hand.
                if(encoding!=null && encoding.contains("gzip")){
                    if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "is gzip");
                    is = new GZIPInputStream(is);
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
                for(int readLen = is.read(buf); readLen != -1; readLen = is.read(buf)) {
                    now = System.currentTimeMillis();
                    if((BwbxUtil.forceProgress || localPath.startsWith(currentLocalPath)) && !progressShowing && !showProgressImmediately) {
                        // Delayed progress: if the burst started at 0 ms and this read happens at
                        // 15,000 ms or later, the progress UI is shown.
                        if(now - downloadStartTime >= progressIntervalMs) {
                            showProgressDialog();
                        }
                    }
                    // Counts decompressed bytes actually written, not the transfer size.
                    total += readLen;
                    os.write(buf, 0, readLen);
                }
                is.close();
                os.flush();
                os.close();
            } else {
                Log.d("lbplatform BwbxUtil", "retCode=" + responseCode);
                total = ERR_RET_CODE;
            }
            conn.disconnect();
            
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            total = ERR_NETWORK;
        } catch (Exception e) {
            e.printStackTrace();
            total = -1;
        } finally {
            // Runs on success and on failure alike. The end time feeds the 3 s and 0.5 s checks of
            // the next call, and messages 1 and 2 are queued 500 ms ahead so that a follow-up
            // download starting soon enough can cancel them.
            lastActivityTime = System.currentTimeMillis();
            if(progressShowing) {
                mainHandler.removeMessages(1);
                Message msg = mainHandler.obtainMessage(1);
                mainHandler.sendMessageDelayed(msg, 500);
                mainHandler.removeMessages(2);
                mainHandler.sendMessageDelayed(mainHandler.obtainMessage(2), 500);
            }
            if(total > 0) {
                downloadedBytes += total;
            }
            if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "full=" + fullVer + ", time=" + (lastActivityTime - downloadStartTime));
            if(total < 0) {
                Log.d("lbplatform BwbxUtil", "url=" + url);
            }
            if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "downloadFileHttp end " + localPath + ", total=" + total + ", progress=" + progressShowing + ", full=" + fullVer);
        }
        return total;
    }

    /**
     * Checks the preconditions for a full resource download and broadcasts why it refused: -1 no
     * network, -2 not a small package, -3 enough already cached, -4 not enough space. Mobile data
     * alone is only logged and does not block.
     */
    static boolean canStartDownload(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo(); 
        if (info != null && info.isConnected() && info.isAvailable()) {
            if(info.getType() != ConnectivityManager.TYPE_WIFI) {
                Log.d("lbplatform BwbxUtil", "network not wifi");
            }
        } else {
            Log.d("lbplatform BwbxUtil", "network error");
            BwbxUtil.sendDownloadInfo(context, -1);
            return false;
        }
        boolean isSmallPkg = false;
        try {
            context.getAssets().open("tryflag");
            isSmallPkg = true;
        } catch (IOException e) {
        }
        if(!isSmallPkg) {
            Log.d("lbplatform BwbxUtil", "is not small pkg");
            BwbxUtil.sendDownloadInfo(context, -2);
            return false;
        }
        String lbresPath = getSdPath() + "/lbres.zip";
        long downloadedSize = GameUtilBuild.getDirSize(new File(getCachePath(context)));
        // "Enough" means at least half the base size. With a base size of 200 MB, a cache of 100
        // MB or more refuses the download and deletes any finished lbres.zip.
        if(downloadedSize >= (BwbxUtil.getFullBytes(context, false) >> 1)) {
            Log.d("lbplatform BwbxUtil", "downloaded is enough");
            if(new File(lbresPath).exists()) {
                new File(lbresPath).delete();
            }
            BwbxUtil.sendDownloadInfo(context, -3);
            return false;
        }
        downloadedSize = 0l;
        String zipPath = getZipPath(context);
        if(new File(zipPath).exists()) {
            downloadedSize = GameUtilBuild.getDownloadedSize(appContext);
            Log.d("lbplatform BwbxUtil", "downloadedSize:" + downloadedSize);
        }
        long freeSpace = getFreeSpace(Environment.getExternalStorageDirectory().getPath());
        // Needs room for the full resource size plus the base size minus the part already in
        // lbres.zip.dload. For example, 300 + 100 − 120 = 280 MB of free space is required.
        if(freeSpace < BwbxUtil.getFullBytes(context, true) + BwbxUtil.getFullBytes(context, false) - downloadedSize) {
            Log.d("lbplatform BwbxUtil", "space not enough");
            BwbxUtil.sendDownloadInfo(context, -4);
            return false;
        }
        return true;
    }

    /**
     * Same transfer as downloadFileHttp, but without full-zip extraction, burst timing, progress
     * UI or downloadedBytes accounting; it returns the byte count or the same negative codes.
     */
    static long downloadFileSimple(String localPath, String url) {
        if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "downloadFileHttpSimple begin " + localPath  + " baseUrl:" + baseUrl);
        long total = 0l;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo(); 
            if (info == null || !info.isConnected() || !info.isAvailable()) {
                return ERR_NETWORK;
            }
            File outFile = new File(localPath);
            outFile.getParentFile().mkdirs();
            if(outFile.exists()) {
                Log.d("lbplatform BwbxUtil", "delete existed " + localPath);
                outFile.delete();
                outFile = new File(localPath);
            }
            
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30*1000);
            conn.setReadTimeout(30*1000);
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            int length = conn.getContentLength();
            if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "length:" + length);
            long freeSpace = getFreeSpace(localPath);
            if(length > freeSpace) {
                conn.disconnect();
                return ERR_SPACE_NOT_ENOUGH;
            }
            int responseCode = conn.getResponseCode();
            lastResponseCode = responseCode;
            if(responseCode == 200) { 
                int bufSize = 8192;
                byte[] buf = new byte[bufSize];
                InputStream is = new BufferedInputStream(conn.getInputStream());
                String encoding = conn.getContentEncoding();
                if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "encoding:" + encoding);
                if(encoding!=null && encoding.contains("gzip")){
                    if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "is gzip");
                    is = new GZIPInputStream(is);
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
                for(int readLen = is.read(buf); readLen != -1; readLen = is.read(buf)) {
                    total += readLen;
                    os.write(buf, 0, readLen);
                }
                is.close();
                os.flush();
                os.close();
            } else {
                Log.d("lbplatform BwbxUtil", "retCode=" + responseCode);
                total = ERR_RET_CODE;
            }
            conn.disconnect();
            
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            total = ERR_NETWORK;
        } catch (Exception e) {
            e.printStackTrace();
            total = -1;
        } finally {
            if(total < 0) {
                Log.d("lbplatform BwbxUtil", "downloadFileHttpSimple url=" + url);
            }
            if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "downloadFileHttpSimple end " + localPath + ", total=" + total + ", progress=" + progressShowing + ", full=" + fullVer);
        }
        return total;
    }

    /**
     * Obtains one file into the cache and returns its local path, or "" after all retries fail. It
     * tries lbres.zip first, then optionally waits for the user, avoids duplicating a transfer
     * already in progress, and downloads with md5 checks, host switching and user-triggered
     * retries.
     */
    private static String downloadMissingFile(String filename) {
        Log.d("lbplatform BwbxUtil", "downloadMissing filename:" + filename);
        String zipPath = getSdPath() + "/lbres.zip";

        currentLocalPath = getCachePath(appContext) + filename;

        if(zipPath != null && new File(zipPath).exists()) {
            try {
                //从zip解压文件
                if(resZipFile == null) {
                    resZipFile = new ZipFile(zipPath);
                }
                ZipEntry zipEntry = resZipFile.getEntry(filename);
                int count = 0;
                // While a ".tmp" file exists for this path, it polls every 100 ms, giving up after
                // about 100 polls (roughly 10 s).
                while(new File(currentLocalPath + ".tmp").exists()) {
                    if(count++ >= 100) {
                        break;
                    }
                    Thread.sleep(100);
                }
                if(new File(currentLocalPath).exists()) {
                    // already exists, but why missed?
                    return currentLocalPath;
                }
                new File(currentLocalPath).getParentFile().mkdirs();
                InputStream is = new BufferedInputStream(resZipFile.getInputStream(zipEntry));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(currentLocalPath + ".temp"));
                int readLen = 0;
                byte[] buf = new byte[1024];
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    os.write(buf, 0, readLen);
                }
                is.close();
                os.flush();
                os.close();
                // Extracts to ".temp" and then renames, so the final path never holds a partly
                // written file.
                new File(currentLocalPath + ".temp").renameTo(new File(currentLocalPath));
                return currentLocalPath;
                
            } catch (Exception e) {
                Log.d("lbplatform BwbxUtil", "extract missing file failed:"+filename);
                e.printStackTrace();
            }
        } else {
            // With lbres.zip gone, any open handle is closed and cleared, so a zip created later
            // gets reopened.
            if(resZipFile != null) {
                try {
                    resZipFile.close();
                    resZipFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Resuming the bulk download requires a connected network and at least minFreeSpace bytes
        // downloaded so far. On Wi-Fi, without SHOW_FIRST_DIALOG_ALWAYS_BWBX, it resumes directly;
        // otherwise it posts message 4 and blocks until userDownload.
        if(userDialogPending) {
            // check auto resume
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.isAvailable()) {
            } else {
                info = null;
            }
            if(info != null && downloadedBytes >= minFreeSpace) {
                boolean fullFirst = SdkConfig.getBoolean(appContext, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
                if( info.getType() == ConnectivityManager.TYPE_WIFI
                        && !fullFirst) {
                    // continue wifi download
                    userDialogPending = false;
                    downloadAll(false);
                } else {
                     userDialogPending = false;
                     mainHandler.removeMessages(4);
                     Message msg = mainHandler.obtainMessage(4);
                     msg.arg2 = 3;
                     mainHandler.sendMessageDelayed(msg, 0);
                     synchronized (downloadLock) {
                         try {
                             downloadLock.wait();
                             // user choose to download auto
                             downloadAll(false);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }
                }
                
            }
        }
        currentDownloadUrl = getBaseUrl() + encodeUrlPath(filename);

        // If this exact file is already being downloaded, the thread waits on downloadLock with
        // forceProgress raised and then returns the path without downloading again.
        synchronized (downloadLock) {
            if(filename.equals(downloadingName)) {
                Log.d("lbplatform BwbxUtil", "already downloading "+filename);
                BwbxUtil.forceProgress = true;
                try {
                    downloadLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BwbxUtil.forceProgress = false;
                Log.d("lbplatform BwbxUtil", "download finished");
                return currentLocalPath;
            } else {
                pendingName = filename;
            }
        }

        // When another file is in flight and notify switch 5 is on, both names are handed to a
        // TransferMissingThread.
        if(!transferDone) {
            if(downloadingName != null && downloadingName.length() > 0) {
                GameUtilBuild gb = GameUtilBuild.getIntance();
                if(gb.getNotifySwitch(5)) {
                    transferMissing(filename, downloadingName);
                }
            }
        }
        // Three attempts by default. retryLeft goes 3→2→1→0 on successive failures, and the third
        // failure gives up before waiting for a retry.
        retryLeft = maxRetry;
        long total = 0l;
        boolean success = false;
        String tempPath = currentLocalPath + ".dl";
        Thread thread = Thread.currentThread();
        int priority = thread.getPriority();
        // The thread runs at maximum priority during the transfer; its previous priority is
        // restored afterwards.
        thread.setPriority(Thread.MAX_PRIORITY);
        while(true) {
            total = downloadFileHttp(tempPath, currentDownloadUrl);
            if(total > 0) {
                if(checkFileMd5(filename, tempPath)) {
                    File outFile = new File(tempPath);
                    // A failed rename still counts as success if the target already exists, for
                    // example when another thread produced the same file.
                    if(outFile.renameTo(new File(currentLocalPath))) {
                        success = true;
                    } else if(!new File(currentLocalPath).exists()) {
                        total = ERR_RENAME_FAIL;
                    } else {
                        success = true;
                    }
                } else {
                    total = ERR_MD5_MIS;
                }
            }
            if(!success) {
                handleDownloadFailed(total, lastResponseCode, currentDownloadUrl);
                if(--retryLeft <= 0) {
                    Log.d("lbplatform BwbxUtil", "downloadMissing hit MAX_RETRY_COUNT, ignore");
                    currentLocalPath = "";
                    break;
                }
                // Host alternation. The first failure switches to the backup host and persists
                // "usePathBk". The second switches back and clears fallbackAllowed, so a third
                // attempt stays on the primary host.
                if(!usePathBackup && fallbackAllowed) {
                    usePathBackup = true;
                    // switch to backup domain
                    currentDownloadUrl = getBaseUrl() + encodeUrlPath(filename);
                    appContext.getSharedPreferences("excl_lb_domain", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS))
                        .edit().putBoolean("usePathBk", true).commit();
                } else if(usePathBackup) {
                    usePathBackup =  false;
                    fallbackAllowed = false;
                    // switch back to primary domain
                    currentDownloadUrl = getBaseUrl() + encodeUrlPath(filename);
                    appContext.getSharedPreferences("excl_lb_domain", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS))
                            .edit().remove("usePathBk").commit();
                }
                // Broadcasts QUERY_RETRY with the error code, blocks until userRetry, and then
                // waits 3 s before the next attempt.
                Intent intent = new Intent(appContext.getPackageName() + ACTION_QUERY_RETRY);
                intent.putExtra("errcode", total);
                appContext.sendBroadcast(intent);
                synchronized (retryLock) {
                    try {
                        Log.d("lbplatform BwbxUtil", "before retry...");
                        retryLock.wait();
                        Thread.sleep(3000);
                        Log.d("lbplatform BwbxUtil", "after retry...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                break;
            }
        }
        thread.setPriority(priority);
        // Progress advances only when the file was really obtained.
        if(total > 0 && new File(currentLocalPath).exists()) {
            downloadedProgress();
        }
        long now = System.currentTimeMillis();
        // Counts every call, including failed ones, toward the one-time old-user check.
        missingCount++;
        if(missingCount >= oldUserCheckCount && !oldUserChecked) {
            oldUserChecked = true;
            if(now - initTime < oldUserWindowMs
                    && SdkConfig.getBoolean(appContext, "CHECK_OLD_USER_AUTO", false) ) {
                mainHandler.removeMessages(5);
                Message msg = mainHandler.obtainMessage(5);
                mainHandler.sendMessageDelayed(msg, 0);
            }
        }
        return currentLocalPath;
    }

    /**
     * Appends a normalized path to fileSet.txt once. For example, "a.png" becomes
     * "assets/res/a.png", "sub/x.json" becomes "assets/sub/x.json", and absolute paths or names
     * that already start with "assets/" stay unchanged.
     */
    public static void doRecord(String filename) {
        if(DEBUG) Log.d("lbplatform BwbxUtil", "doRecord enter");
        if(filename == null || filename.length() <= 0) {
            return;
        }
        
        if(filename.charAt(0) != '/' && !filename.startsWith("assets/")) {
            if(!filename.startsWith("res/") 
                    && (filename.endsWith(".epg") 
                            || filename.endsWith(".jpg") 
                            || filename.endsWith(".png") 
                            || filename.endsWith(".pg2") 
                            )
                    ) {
                filename = "res/" + filename;
            }
            filename = "assets/" + filename;                
        }
        if(!recordList.contains(filename)) {
            if(DEBUG) Log.d("lbplatform BwbxUtil", "doRecord 1s");
            try {
                BufferedWriter bw = null;
                bw=new BufferedWriter(new FileWriter(getSdPath() + "/fileSet.txt", true));
                bw.write(filename);
                bw.newLine();
                bw.flush();
                bw.close();
                recordList.add(filename);
            } catch (Exception e) {
                Log.d("lbplatform BwbxUtil", "doRecord exception");
            }
        } else {
            if(DEBUG) Log.d("lbplatform BwbxUtil", "doRecord recordList contains:" + filename);
        }
    }

    /**
     * Synchronized together with the prefetching flag, so repeated calls start no second
     * AutoDownloadThread until stopAutoDownload clears the flag.
     */
    public static synchronized void downloadAll(boolean wifiOnly) {
        Log.d("lbplatform BwbxUtil", "downloadAll prefetching:" + prefetching);
        if(!prefetching) {
            prefetching = true;
            Thread thread = new AutoDownloadThread(wifiOnly);
            thread.start();
        }
    }

    /**
     * Only clears the flag; after that, the next downloadAll call may start a new thread.
     */
    static void stopAutoDownload() {
        prefetching = false;
    }

    static void scheduleDownloadLater() {
        mainHandler.removeCallbacks(idleRunnable);
        mainHandler.postDelayed(idleRunnable, pollIntervalMs);
    }

    /**
     * Sends to the package an internal broadcast carrying the dialog intent string; init sends the
     * same broadcast with "cancel" set.
     */
    static void showDownloadDialog() {
        Intent dlIntent = new Intent("com.galtenor.open.action.ss");
        dlIntent.setPackage(appContext.getPackageName());
        dlIntent.putExtra("intentStr", "com.galtenor.open.action.bwbxdla");
        appContext.sendBroadcast(dlIntent);
    }

    /**
     * When the preconditions pass, it broadcasts result 1 and then a QUERY_USER with the remaining
     * size. For example, with a resource size of 300 MB and 120 MB already in the partial zip,
     * size is 180 MB.
     */
    public static void downloadFullRes(Context context) {
        if(appContext == null) {
            appContext = context;
        }
        if(canStartDownload(context)) {
            fullDownloadRequested = true;
            BwbxUtil.sendDownloadInfo(context, 1);
            long downloadedSize = 0l;
            String zipPath = getZipPath(context);
            if(new File(zipPath).exists()) {
                downloadedSize = GameUtilBuild.getDownloadedSize(appContext);
            }
            Intent intent = new Intent(context.getPackageName() + ACTION_QUERY_USER);
            intent.putExtra(ACTION_TYPE, ACTION_TYPE_DOWNLOAD_ALL_RES);
            intent.putExtra(ACTION_SIZE, getFullBytes(context, true) - downloadedSize);
            context.sendBroadcast(intent);
            return;
        }
    }

    /**
     * Reports only the milestones 20, 40, 60, 80 and 100. For example, with 50 files,
     * lastProgressPercent 18 and this being the 11th file, progress is 10/50×100 = 20, so 20 is
     * sent. Reaching 100 from below leaves realProgress at 100.
     */
    public static void downloadedProgress() {
        int number = ++downloadedFileCount;
        int progress = (int)(((float)(number - 1))/fileList.size()*100);
        if(progress != lastProgressPercent) {
            int realProgress = 100;
            if(lastProgressPercent >= 100 || progress < 100) {
                if(lastProgressPercent < 80 && progress >= 80) {
                    realProgress = 80;
                } else if(lastProgressPercent < 60 && progress >= 60) {
                    realProgress = 60;
                } else if(lastProgressPercent < 40 && progress >= 40) {
                    realProgress = 40;
                } else if(lastProgressPercent < 20 && progress >= 20) {
                    realProgress = 20;
                } else {
                    realProgress = 0;
                }
            }

            if(realProgress > 0) {
                final Intent loadIntent = new Intent();
                loadIntent.putExtra("action", 12);
                loadIntent.putExtra("vercode", String.valueOf(versionCode));
                loadIntent.putExtra("progress", realProgress);
                GameUtilBuild.getIntance().notifyAction(loadIntent);
            }
            lastProgressPercent = progress;
        }
    }

    /**
     * Encodes each path segment separately so the slashes stay literal. URLEncoder writes spaces
     * as "+" and a literal "+" as "%2B", so the replacement affects only spaces: "assets/my
     * file.png" becomes "assets/my%20file.png".
     */
    static String encodeUrlPath(String filename) {
        String[] relUrl = filename.split("/");
        StringBuffer urlPath = new StringBuffer();
        if(relUrl.length > 0) {
            try {
                urlPath.append(URLEncoder.encode(relUrl[0], "UTF-8"));
                for(int k = 1; k < relUrl.length; k++) {
                    urlPath.append("/").append(URLEncoder.encode(relUrl[k], "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "encodeURL=" + urlPath.toString());
        return urlPath.toString().replaceAll("\\+", "%20");
    }

    /**
     * A file with no recorded md5 (or one that is not listed) passes unchecked; otherwise the
     * file's digest must equal the recorded string exactly, in lower-case hex.
     */
    static boolean checkFileMd5(String filePath, String localPath) {
        String md5 = (String)md5Map.get(filePath);
        if(md5 != null ) {
            String realMd5 = computeFileMd5(localPath);
            boolean success = md5.equals(realMd5);
            if(!success) Log.d("lbplatform BwbxUtil", "md5="+md5+", real="+realMd5);
            return success;
        }
        return true;
    }

    /**
     * Returns the 32-character lower-case hex MD5 of the file, or null for an empty path, a
     * missing file or a read error.
     */
    static String computeFileMd5(String filePath) {
        if(filePath != null && filePath.length() != 0) {
            File file = new File(filePath);
            if(file.exists()) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    byte buf[] = new byte[1024];
                    FileInputStream fis = new FileInputStream(file);
                    int readLen = 0;
                    while((readLen = fis.read(buf, 0, buf.length)) != -1) {
                        digest.update(buf, 0, readLen);
                    }
                    fis.close();
                    byte[] result = digest.digest();
                    StringBuffer sb = new StringBuffer();
                    for(int i=0; i<result.length; i++) {
                        // Adding 0x100 forces three hex digits, and dropping the first keeps two
                        // with a leading zero: byte 0x0a gives "10a", which becomes "0a".
                        sb.append(Integer.toString((result[i] & 0xFF) + 0x100, 16).substring(1));
                    }
                    return sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * For example, with external storage writable and the SD path "/sdcard", package p gives
     * "/sdcard/.p/cacheFiles/p/".
     */
    public static String getCachePath(Context context) {
        StringBuffer sb = new StringBuffer(getFreeCachePath(context));
        sb.append(context.getPackageName());
        sb.append("/cacheFiles/");
        sb.append(context.getPackageName());
        sb.append("/");
        return sb.toString();
    }

    /**
     * Probes writability once by creating and deleting an entry named with the pid and tid. If
     * that fails it uses "/data/data/", and if there is no external storage at all it uses the
     * app's own "/data/data/<pkg>/".
     */
    public static String getFreeCachePath(Context context) {
        if (freeCachePath != null) {
            return freeCachePath;
        }
        boolean isExit = Environment.getExternalStorageDirectory().exists();
        if (isExit) {
            Log.d("lbplatform BwbxUtil", "first get free cache path");
            File FreeCache = Environment.getExternalStorageDirectory();
            freeCachePath = getSdPath() + "/.";
            try {
                File ft = new File(freeCachePath + "writeTest" + android.os.Process.myPid()
                        + android.os.Process.myTid());
                if (!ft.exists()) {
                    ft.mkdirs();
                    ft.createNewFile();
                }

                if (ft.exists()) {
                    ft.delete();
                    ft = null;
                } else {
                    Log.d("lbplatform BwbxUtil", "external storage can not write");
                    freeCachePath = "/data/data/";
                }
            } catch (Exception e) {
                Log.d("lbplatform BwbxUtil", "external storage write error");
                freeCachePath = "/data/data/";
            }
        } else {
            freeCachePath = "/data/data/" + context.getPackageName() + "/";
        }
        return freeCachePath;
    }

    /**
     * Up to Froyo it multiplies available blocks by the block size. Later versions ask
     * File.getFreeSpace, using the parent directory when the path is a file that may not exist
     * yet.
     */
    public static long getFreeSpace(String path) {
        long freeSpace = 0;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StatFs sf = new StatFs(path);
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            freeSpace = availCount * blockSize;
        } else {
            File file = new File(path);
            if (!file.isDirectory()) {
                file = file.getParentFile();
            }
            freeSpace = file.getFreeSpace();
        }
        return freeSpace;
    }

    public static String getFullVer() {
        return fullVer;
    }

    /**
     * Synchronized, so only one request is resolved at a time. It normalizes the name like
     * doRecord and returns the cache path whether or not the download succeeded. For example,
     * "/data/app/x/assets/res/a.png" is cut to "assets/res/a.png" when the full path is not a key
     * in md5Map.
     */
    public static synchronized String getMissingFile(String filename) {
        if(DEBUG) Log.d("lbplatform BwbxUtil", "getMissingFile filename=" + filename);
        /* 自动适配绝对路径*/
        if(filename != null && filename.length() > 0) {
            String path = filename;
            if(filename.charAt(0) != '/' && !filename.startsWith("assets/")) {
                if(!filename.startsWith("res/") 
                        && (filename.endsWith(".epg") 
                                || filename.endsWith(".jpg") 
                                || filename.endsWith(".png") 
                                || filename.endsWith(".pg2") 
                                )
                        ) {
                    filename = "res/" + filename;
                }
                filename = "assets/" + filename;                
            }
            int assetsIndex = filename.lastIndexOf("/assets/");
            if(assetsIndex > 1 && !md5Map.containsKey(filename)) {
                filename = filename.substring(assetsIndex + 1);
            }
            path = BwbxUtil.getCachePath(appContext) + filename;
            File file = new File(path);
            if(!file.exists()) {
                BwbxUtil.downloadMissingFile(filename);
            }
            filename = path;
            if(DEBUG) Log.d("lbplatform BwbxUtil", "getMissingFile=" + filename + ", exists=" + new File(filename).exists());
        }
        return filename;
    }

    public static String getPlatfromPackageName() {
        return appContext.getPackageName();
    }

    public static String getSdPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }


    public static String getThirdPackageName() {
        return appContext.getPackageName();
    }


    /**
     * The partial download; the same path without ".dload" is the finished lbres.zip, which init
     * derives by cutting at the last dot and downloadMissingFile extracts from.
     */
    public static String getZipPath(Context context) {
        return getSdPath() + "/lbres.zip.dload";
    }

    /**
     * Reports a failed attempt as action 14 with the result code, the HTTP status and the URL.
     */
    public static void handleDownloadFailed(long valType, int code, String url) {
        final Intent loadIntent = new Intent();
        loadIntent.putExtra("action", 14);
        loadIntent.putExtra("vercode", String.valueOf(versionCode));
        loadIntent.putExtra("type", valType);
        loadIntent.putExtra("code", code);
        loadIntent.putExtra("url", url);
        GameUtilBuild.getIntance().notifyAction(loadIntent);
    }

    /**
     * Order matters: appContext and the persisted host choice come first, loadLocalFileList must
     * run before setRecordMode reads md5Map, and the receiver is registered last. With an md5 list
     * present, it either resumes or offers the full download, or it starts a Wi-Fi-only bulk
     * download.
     */
    public static void init(Context context) {
        appContext = context;
        // init flags
        boolean isCocos = hasUnityLib() ? false : true;
        Log.d("lbplatform BwbxUtil", "bwbx init engine:" + (( isCocos == true)? "cocos" : "unity"));
        BwbxUtil.engineChecked = false;
        SharedPreferences prefs = appContext.getSharedPreferences("excl_lb_domain", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
        usePathBackup = prefs.getBoolean("usePathBk", false);
        versionCode = GameUtilBuild.getVersionCode(context);

        loadLocalFileList();

        if(initTime == 0) {
            initTime = System.currentTimeMillis();
        }

        Intent dlIntent = new Intent("com.galtenor.open.action.ss");
        dlIntent.setPackage(context.getPackageName());
        dlIntent.putExtra("intentStr", "com.galtenor.open.action.bwbxdla");
        dlIntent.putExtra("cancel", true);
        context.sendBroadcast(dlIntent);

        BwbxCocos.getInstance().setRecordMode(md5Map.isEmpty());

        if(GameUtilBuild.getIntance().getContext() == null) {
            GameUtilBuild.getIntance().setContext(context);
        }

        BwbxInitThread bt = new BwbxInitThread();
        bt.start();
        if(isCocos) {
            CocosRedirector.getInstance().init(appContext);
        } else {
            BwbxUnity.getInstance().setRecordMode(md5Map.isEmpty());
            UnityAssetRedirector.getInstance().init(appContext);
            Thread thread = new VisitLogUploader();
            thread.start();
        }
        if (!md5Map.isEmpty()) {
            boolean chooseByUser = SdkConfig.getBoolean(appContext, "CHOOSE_BY_USER_BWBX", false);
            String zipPath = getZipPath(appContext);
            // The full-download path runs when the user chose it and the preconditions hold, or
            // when a partial zip already exists. If the zip has not been completed, on Wi-Fi with
            // a small package it starts at once; otherwise message 6 is posted after 2 s.
            if((chooseByUser && canStartDownload(appContext)) || new File(zipPath).exists()) {
                String unzipPath = zipPath.substring(0, zipPath.lastIndexOf("."));
                if (!new File(unzipPath).exists()) {
                    // check if needed resume
                    if (isSmallPkgOnWifi(appContext)) {
                        downloadFullRes(appContext);
                    } else {
                        mainHandler.removeMessages(6);
                        Message msg = mainHandler.obtainMessage(6);
                        mainHandler.sendMessageDelayed(msg, 2*1000);
                    }
                }
            } else {
                downloadAll(true);
            }
        }
        // register action receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(appContext.getPackageName() + ACTION_DOWNLOAD_ALL);
        filter.addAction(appContext.getPackageName() + ACTION_DOWNLOAD_ALL_LATER);
        filter.addAction(appContext.getPackageName() + ACTION_CANCEL_DOWNLOAD_ALL);
        filter.addAction(appContext.getPackageName() + ACTION_USER_CLICK);
        appContext.registerReceiver(downloadReceiver, filter);
    }


    /**
     * Looks at the top activity of the first running task. The app counts as foreground when that
     * activity belongs to this package, to either of the two listed packages, or when its class
     * name contains "GrantPermissionsActivity".
     */
    public static boolean isForwardground(Context context) {
        boolean isForwardground = false;
        
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
        if (!runningTasks.isEmpty()) {
            ComponentName topActivity = runningTasks.get(0).topActivity;
            String pkg = topActivity.getPackageName();
            if (pkg.equals(context.getPackageName())
                    || pkg.equals("com.gionee.gsp")
                    || pkg.equals("com.xiaomi.gamecenter.sdk.service")
                    || topActivity.getClassName().contains("GrantPermissionsActivity")) {
                isForwardground = true;
                Log.d("lbplatform BwbxUtil", "is forwardground pkg=" + pkg + " top=" + topActivity.getClassName());
            } else {
                Log.d("lbplatform BwbxUtil", "top=" + topActivity.getClassName() + ", pkg=" + pkg);
            }
        }
        if(!isForwardground) Log.d("lbplatform BwbxUtil", "is not forwardground");
        return isForwardground;
    }

    /**
     * True when the "zmunity.small" asset can be opened.
     */
    public static boolean isUnityRecodePkg() {
        try {
            appContext.getAssets().open("zmunity.small");
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Deletes each cached file whose md5 no longer matches the list, and clears the "success" flag
     * in "excl_lb_dloadInfo" once for the whole pass. Entries with no md5 are skipped.
     */
    static void checkCacheUpdate() {
        if(!md5Map.isEmpty()) {
            boolean successReset = false;
            for(Map.Entry entry : (Set<Map.Entry>) md5Map.entrySet()) {
                String path = getCachePath(appContext) + (String) entry.getKey();
                // entries without md5 cannot be verified
                if(new File(path).exists() && entry.getValue() != null
                        && !((String) entry.getValue()).equals(computeFileMd5(path))) {
                    Log.d("lbplatform BwbxUtil", "this resource has update:" + path);
                    new File(path).delete();
                    if(!successReset) {
                        successReset = true;
                        SharedPreferences prefs = appContext.getSharedPreferences("excl_lb_dloadInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
                        if(prefs.getBoolean("success", false)) {
                            prefs.edit().putBoolean("success", false).commit();
                        }
                    }
                }
            }
            Log.d("lbplatform BwbxUtil", "check cache end");
        }
    }

    /**
     * Reseeds the progress numerator from the number of files already in the cache.
     */
    static void resetCacheState() {
        downloadedFileCount = GameUtilBuild.getFilesCount(new File(getCachePath(appContext)));
    }

    /**
     * Below 80% of the resource size counts as incomplete. For example, with a resource size of
     * 100 MB, a cache under 80 MB returns true.
     */
    static boolean isCacheIncomplete() {
        return GameUtilBuild.getDirSize(new File(getCachePath(appContext))) < getFullBytes(appContext, true) * 0.8;
    }

    /**
     * Applies the same normalization as getMissingFile and reports whether the resulting name is
     * in the md5 list.
     */
    public static boolean missingHit(String filename) {
        if(filename == null || filename.length() <= 0) {
            return false;
        }
        
        if(filename.charAt(0) != '/' && !filename.startsWith("assets/")) {
            if(!filename.startsWith("res/") 
                    && (filename.endsWith(".epg") 
                            || filename.endsWith(".jpg") 
                            || filename.endsWith(".png") 
                            || filename.endsWith(".pg2") 
                            )
                    ) {
                filename = "res/" + filename;
            }
            filename = "assets/" + filename;                
        }
        int assetsIndex = filename.lastIndexOf("/assets/");
        if(assetsIndex > 1 && !md5Map.containsKey(filename)) {
            filename = filename.substring(assetsIndex + 1);
        }
        return md5Map.containsKey(filename);
    }

    /**
     * Asks the server for reordering hints and moves each tfpath entry in front of its lfpath
     * entry. For example, [a,b,c,d] with tfpath=d and lfpath=b becomes [a,d,b,c]. Pairs are
     * applied only when both names are already in fileList.
     */
    public static void reorderOrigin() {
        InputStream inputStream = null;
        GameUtilBuild gb = GameUtilBuild.getIntance();
        String spareDomain = GameUtilBuild.getSpareDomain(appContext);
        String url = null;
        if(spareDomain != null && spareDomain.length() > 0) {
            url = "http://sdk." + spareDomain + "/newreslist.php";
        } else {
            url = GameUtilBuild.getOpenUrl(appContext) + "/newreslist.php";
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append("?chid=" + GameUtilBuild.getApkMainCh(appContext));
        sb.append("&md5=" + BwbxUtil.computeFileMd5(appContext.getPackageResourcePath()));
        sb.append("&cpmeta=" + gb.getClientChId());
        sb.append("&vercode=" + versionCode);
        sb.append("&uid=" + gb.getUserId());
        sb.append("&pkg=" + appContext.getPackageName());
        try {
            HttpGet httpRequest = new HttpGet(sb.toString());
            Log.d("lbplatform BwbxUtil", "reorderOrigin getURL:"+sb.toString());
            HttpResponse response = new DefaultHttpClient().execute(httpRequest);
            Log.d("lbplatform BwbxUtil", "getStatusCode="+response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                // 获取响应
                String result = EntityUtils.toString(response.getEntity());
                Log.d("lbplatform BwbxUtil", "reorderOrigin result:"+result+", response = "+response);
                
                // An empty body returns early, so the parser only ever runs on a non-empty body.
                if(result == null) {
                    result = "";
                }
                if (result == null || result.length() == 0) {
                    return;
                }
                if (result == null || result.trim().equals("")) {
                    inputStream = null;
                } else {
                    inputStream = new ByteArrayInputStream(result.getBytes());
                }
                XmlPullParser parser = Xml.newPullParser(); // 解析器
                parser.setInput(inputStream, "UTF-8"); // 设置输入
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    //开始节点
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase("flist")) {
                            String tFile = parser.getAttributeValue(null, "tfpath");
                            String lFile = parser.getAttributeValue(null, "lfpath");
                            if(tFile != null && lFile != null) {
                                if(fileList.contains(tFile) && fileList.contains(lFile)) {
                                    fileList.remove(tFile);
                                    int idx = fileList.indexOf(lFile);
                                    fileList.add(idx, tFile);
                                }
                            }
                        }
                        break;
                    }
                    eventType = parser.next();
                }
                inputStream.close();
            } else {
                Log.d("lbplatform BwbxUtil", "reorderOrigin error getStatusCode:"+response.getStatusLine().getStatusCode());
            }
        } catch(Exception e) {
            Log.d("lbplatform BwbxUtil", "reorderOrigin e="+e);
            e.printStackTrace();
        }
    }
    
    /**
     * Broadcasts a result code to the package: 1 means a full download is starting, and -1 to -4
     * are the refusals from canStartDownload.
     */
    public static void sendDownloadInfo(Context context, int result) {
        Intent intent = new Intent("com.galtenor.open.action.downloadResInfo");
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", result);
        context.sendBroadcast(intent);
    }

    /**
     * fullVer is set only after the zip opens, so a bad path leaves the previous full-package
     * state unchanged.
     */
    public static void setFull(String fullVersion, String fullPath) {
        try {
            fullZipFile = new ZipFile(fullPath);
            fullVer = fullVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory. A missing file throws FileNotFoundException, and read
     * errors are rethrown after both streams are closed.
     */
    public static byte[] toByteArray(String filePath)  throws IOException{
        File f = new File(filePath);
        if (!f.exists()) {
            throw new FileNotFoundException(filePath);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int)f.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];
            int len = 0;
            while (-1 != (len = in.read(buffer, 0, buf_size))) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bos.close();
        }
    }

    /**
     * Hands both names to a new TransferMissingThread and returns at once.
     */
    public static void transferMissing(String newFilename, String downloadingFilename) {
        TransferMissingThread tt = new TransferMissingThread(newFilename, downloadingFilename);
        tt.start();
    }

    /**
     * Acts only on ACTION_TYPE_QUERY: it stores the result and wakes one thread waiting on
     * userActionLock.
     */
    public static void userAction(int actionType, int result) {
        if(actionType == ACTION_TYPE_QUERY) {
            synchronized (userActionLock) {
                userActionResult = result;
                userActionLock.notify();
            }
        }
    }

    /**
     * Reports a user click as action 13, together with the position, the event and the current
     * network type.
     */
    public static void userClick(int position, int event) {
        final Intent loadIntent = new Intent();
        loadIntent.putExtra("action", 13);
        loadIntent.putExtra("vercode", String.valueOf(versionCode));
        loadIntent.putExtra("type", position);
        loadIntent.putExtra("tp", event);
        loadIntent.putExtra("nettype", GameUtilBuild.getIntance().getNetType(appContext));
        GameUtilBuild.getIntance().notifyAction(loadIntent);
    }

    /**
     * notify wakes a single waiter. downloadMissingFile waits on this lock in two places (the
     * pending-dialog wait and the same-file wait), and one call releases only one of them.
     */
    public static void userDownload() {
        synchronized (downloadLock) {
            downloadLock.notify();
        }
    }

    /**
     * Only sets the flag; it takes effect on the next downloadMissingFile call.
     */
    static void notifyUserDownloadMissing() {
        userDialogPending = true;
    }

    /**
     * Wakes one thread blocked in downloadMissingFile's retry wait, which then sleeps 3 s before
     * trying again.
     */
    public static void userRetry() {
        synchronized (retryLock) {
            retryLock.notify();
        }
    }

    /**
     * The writer is opened in append mode on the first call and reused afterwards, so path is
     * ignored on later calls. Write errors are swallowed.
     */
    public static void writeVisitedFiles(String path,String text){
        try{
            if(newContentFw==null){
                newContentFw = new FileWriter(path, true);
            }
            if(newContentBufw==null){
                newContentBufw = new BufferedWriter(newContentFw);
            }
            newContentBufw.write(text);
            newContentBufw.newLine();
            newContentBufw.flush();
        }catch(Exception e){
        }
    }

}
