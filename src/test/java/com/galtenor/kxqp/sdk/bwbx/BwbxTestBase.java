/*
 * Shared Robolectric fixture for the BwbxUtil tests. A ResourceServer on a temporary folder
 * receives all plain HTTP traffic through the http.proxyHost/Port system properties. Each test
 * starts from reset BwbxUtil statics, reset engine redirectors, an emptied server folder and an
 * emptied cache. Setup waits for any SDK worker threads left running before it touches state.
 * Teardown waits again before resetting, because those threads read and write the same statics.
 * Subclasses use the helpers to list and serve files, switch the network, edit manifest metadata,
 * and read back broadcasts, platform reports and log lines.
 */
package com.galtenor.kxqp.sdk.bwbx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.galtenor.kxqp.sdk.GameUtilBuild;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import resserver.ResourceServer;

/** The app as GameSdk started it, the resource-server stand-in, and a clean SDK state for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class BwbxTestBase {
    /**
     * Static so one server is shared by every test class in the JVM. The null check in startServer
     * keeps it from being built twice on the same port.
     */
    static ResourceServer server;
    Application app;
    String pkg;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ResourceServer(Files.createTempDirectory("resserver").toFile(), ResourceServer.PORT);
        }
        // With these proxy settings, every http URL the SDK opens goes to the local server
        // whatever its host name. The upload test relies on this when it points proxyPort at a
        // closed port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ResourceServer.PORT));
    }

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // Joining first lets threads from the previous test, or from the application's own start,
        // finish before shared state is overwritten.
        joinWorkers();
        GameUtilBuild.getIntance().setContext(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        // Passing false empties the server folder but keeps the folder itself, since the server
        // serves from it.
        deleteAll(server.folder, false);
        server.requests.clear();
        BwbxUtil.baseUrl = server.url() + "/res/tgame/";
        // baseUrlBackup is not set directly like baseUrl, so it is written by reflection. Both
        // URLs point at the local server's /res and /resbk trees, which serve() fills.
        setStatic("baseUrlBackup", server.url() + "/resbk/tgame/");
    }

    @After
    public void resetSdk() throws Exception {
        // Waiting before the reset matters: a download still running could otherwise refill md5Map
        // or flip flags after they are cleared.
        joinWorkers();
        BwbxUtil.md5Map.clear();
        BwbxUtil.fileList.clear();
        BwbxUtil.prefetching = false;
        BwbxUtil.engineChecked = false;
        BwbxUtil.usePathBackup = false;
        BwbxUtil.fallbackAllowed = true;
        BwbxUtil.userDialogPending = false;
        BwbxUtil.progressShowing = false;
        BwbxUtil.downloadedBytes = 0;
        setStatic("fullDownloadRequested", false);
        BwbxUtil.downloadingName = null;
        BwbxUtil.pendingName = null;
        // Restores a retry count of 3. The failure test expects exactly three reports of each
        // kind.
        BwbxUtil.maxRetry = 3;
        setStatic("lastProgressPercent", 0);
        setStatic("fullVer", null);
        setStatic("cachedResSize", 0L);
        resetRedirectors();
        // Passing true removes the cache folder itself too, so the next test starts without it.
        deleteAll(new File(BwbxUtil.getCachePath(app)), true);
    }

    /** The engine hooks may be set up once a process; each test is a new start. */
    static void resetRedirectors() throws Exception {
        // The fields are nulled by reflection. InitAndSettingsTest shows CocosRedirector.init
        // throwing once it is already set up, so each repeated BwbxUtil.init needs this reset
        // first.
        Field unity = UnityAssetRedirector.class.getDeclaredField("sUnityAssetRedirector");
        unity.setAccessible(true);
        unity.set(null, null);
        Field cocos = CocosRedirector.class.getDeclaredField("mAppContext");
        cocos.setAccessible(true);
        cocos.set(null, null);
    }

    static void setStatic(String name, Object value) throws Exception {
        // Works only for fields declared on BwbxUtil itself. Any other name throws
        // NoSuchFieldException.
        Field f = BwbxUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits for the SDK's own threads: init, whole-list download, transfer. */
    static void joinWorkers() throws InterruptedException {
        // Scans every live thread, so a worker started after the scan is not waited for.
        // join(20000) caps each wait at 20 seconds, so a stuck worker slows the test instead of
        // hanging it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof BwbxInitThread || t instanceof AutoDownloadThread || t instanceof TransferMissingThread) {
                t.join(20000);
            }
        }
    }

    static void deleteAll(File f, boolean self) {
        // Depth-first. listFiles gives null for a plain file or a missing path, which ends the
        // recursion there. Results of delete are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c, true);
            }
        }
        if (self) {
            f.delete();
        }
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all (null NetworkInfo), as in network(-1).
        // Any other value gives a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    Bundle meta() {
        // Returns the package's own metaData Bundle. Tests put keys into it so that later SDK
        // reads see the changed manifest flags.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // On a Byte, %02x prints negative values in unsigned form, for example -1 as ff. Each
            // byte therefore yields two lowercase digits, and the 16-byte digest yields 32.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Puts the file on the server's domain folder ("res" or "resbk"). */
    static void serve(String domain, String name, byte[] data) throws Exception {
        // The domain/tgame/name layout matches the /res/tgame/ and /resbk/tgame/ base URLs set in
        // setUpSdk.
        File f = new File(server.folder, domain + "/tgame/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** Adds the file to the SDK's list with the MD5 of data. */
    static void list(String name, byte[] data) throws Exception {
        BwbxUtil.md5Map.put(name, md5(data));
        // fileList keeps calls in order, which sets the download order when no other list
        // intervenes.
        BwbxUtil.fileList.add(name);
    }

    List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    /** The values of extra of the platform reports with this action number. */
    List<Object> reports(int action, String extra) {
        List<Object> out = new ArrayList<Object>();
        // Intents missing the "action" extra read as 0, so they match only action 0. Values come
        // back boxed as sent, so tests compare them with Integer or Long objects.
        for (Intent i : broadcasts(BwbxUtil.ACTION_PLAT_DO)) {
            if (i.getIntExtra("action", 0) == action) {
                out.add(i.getExtras().get(extra));
            }
        }
        return out;
    }

    List<String> logs() {
        List<String> out = new ArrayList<String>();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("lbplatform BwbxUtil")) {
            out.add(item.msg);
        }
        return out;
    }

    static void idle() {
        // Runs only main-looper tasks that are due now. Delayed posts need
        // ShadowLooper.idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times at 20 ms, about 20 seconds, idling the main looper each round. On
        // timeout it returns silently, so callers must assert the condition afterwards.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
