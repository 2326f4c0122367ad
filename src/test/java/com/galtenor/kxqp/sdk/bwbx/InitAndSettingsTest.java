package com.galtenor.kxqp.sdk.bwbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Tests for BwbxUtil start-up, its broadcast receiver, the base-URL lookup, the main-handler
 * steps, and the full-resource download checks. initWithoutAListRecordsOnTheUnityPath calls no
 * init, so it checks what the application's own start left behind. Tests that call BwbxUtil.init
 * again first run resetRedirectors. Handler messages are driven through step. Results are read
 * back from broadcasts: query-user intents, ss dialog intents and downloadResInfo results.
 */
public class InitAndSettingsTest extends BwbxTestBase {
    /**
     * The size that queries and dialogs are expected to carry when no partial zip exists. A zip of
     * n bytes lowers it by n, for example 209715200 - 1000 = 209714200.
     */
    static final long RES_SIZE = 209715200L;

    private List<Intent> queries() {
        return broadcasts(pkg + BwbxUtil.ACTION_QUERY_USER);
    }

    private Intent lastQuery() {
        return queries().get(queries().size() - 1);
    }

    private Intent lastDialog() {
        List<Intent> ss = broadcasts("com.galtenor.open.action.ss");
        return ss.get(ss.size() - 1);
    }

    private List<Object> downloadResults() {
        List<Object> out = new java.util.ArrayList<Object>();
        for (Intent i : broadcasts("com.galtenor.open.action.downloadResInfo")) {
            out.add(i.getIntExtra("result", 0));
        }
        return out;
    }

    private void foreground(boolean front) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the top activity's package is compared, so any other package name makes the app
        // count as in the background.
        task.topActivity = new ComponentName(front ? pkg : "com.other.app", "Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void step(int what, int arg2) {
        // The message carries only what and arg2. idle() handles it right away, so the assertions
        // that follow see its broadcasts.
        Message msg = BwbxUtil.mainHandler.obtainMessage(what);
        msg.arg2 = arg2;
        BwbxUtil.mainHandler.sendMessage(msg);
        idle();
    }

    @Test
    public void initWithoutAListRecordsOnTheUnityPath() {
        assertTrue(logs().contains("bwbx init engine:unity"));
        assertTrue(BwbxCocos.getInstance().isRecordMode());
        assertTrue(BwbxUnity.getInstance().isRecordMode());
        Intent cancel = broadcasts("com.galtenor.open.action.ss").get(0);
        assertEquals("com.galtenor.open.action.bwbxdla", cancel.getStringExtra("intentStr"));
        assertTrue(cancel.getBooleanExtra("cancel", false));
        // A file named AndroidManifest.xml is expected in the SD path after the start-up init.
        assertTrue(new File(BwbxUtil.getSdPath() + "/AndroidManifest.xml").exists());
        assertFalse(BwbxUtil.prefetching);
    }

    @Test
    public void withoutLibunityInitTakesTheCocosPath() throws Exception {
        // An APK that holds only a Cocos library, with no libunity entry, is set as sourceDir so
        // init picks the Cocos engine.
        File apk = new File(server.folder, "cocos.apk");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk));
        zos.putNextEntry(new ZipEntry("lib/armeabi-v7a/libcocos2dcpp.so"));
        zos.close();
        app.getApplicationInfo().sourceDir = apk.getPath();
        BwbxUtil.init(app);
        assertTrue(logs().contains("bwbx init engine:cocos"));
        // A second init of CocosRedirector must throw. This proves that BwbxUtil.init already set
        // the hooks up.
        try {
            CocosRedirector.getInstance().init(app);
            fail("the Cocos hooks were set up already");
        } catch (RuntimeException expected) {
            assertEquals("CocosRedirector has init!", expected.getMessage());
        }
    }

    @Test
    public void initWithAListDownloadsItOrOffersTheFullResources() throws Exception {
        byte[] data = "bundle".getBytes();
        list("assets/a.bundle", data);
        serve("res", "assets/a.bundle", data);
        // With a file listed, init is expected to start prefetching and leave record mode. The
        // file is cached once its worker ends.
        BwbxUtil.init(app);
        assertTrue(BwbxUtil.prefetching);
        assertFalse(BwbxUnity.getInstance().isRecordMode());
        joinWorkers();
        assertTrue(new File(BwbxUtil.getCachePath(app) + "assets/a.bundle").exists());

        // With CHOOSE_BY_USER_BWBX on, the re-init is expected to send result 1 and a download-all
        // query carrying the full RES_SIZE.
        meta().putBoolean("CHOOSE_BY_USER_BWBX", true);
        resetRedirectors();
        BwbxUtil.init(app);
        assertEquals(Collections.singletonList(1), downloadResults());
        assertEquals(BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_RES, lastQuery().getIntExtra("type", 0));
        assertEquals(RES_SIZE, lastQuery().getLongExtra("size", 0));

        meta().putBoolean("CHOOSE_BY_USER_BWBX", false);
        // A 1000-byte file at the zip path, on a mobile network, should make the delayed dialog of
        // type 4 report RES_SIZE - 1000.
        new RandomAccessFile(BwbxUtil.getZipPath(app), "rw").setLength(1000);
        network(ConnectivityManager.TYPE_MOBILE);
        resetRedirectors();
        BwbxUtil.init(app);
        // Advances 2 seconds so the delayed dialog post runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4, lastDialog().getIntExtra("dialogtype", 0));
        assertEquals(RES_SIZE - 1000, lastDialog().getLongExtra("size", 0));
    }

    @Test
    public void theReceiverAnswersItsFourActions() throws Exception {
        // The click's dtype and ctype are expected back as the type and tp extras of one action-13
        // report.
        app.sendBroadcast(new Intent(pkg + BwbxUtil.ACTION_USER_CLICK).putExtra("dtype", 3).putExtra("ctype", 2));
        idle();
        assertEquals(Collections.singletonList((Object) 3), reports(13, "type"));
        assertEquals(Collections.singletonList((Object) 2), reports(13, "tp"));

        // The cancel sets engineChecked. The download-all broadcast then clears it and starts
        // prefetching.
        app.sendBroadcast(new Intent(pkg + BwbxUtil.ACTION_CANCEL_DOWNLOAD_ALL));
        idle();
        assertTrue(BwbxUtil.engineChecked);
        app.sendBroadcast(new Intent(pkg + BwbxUtil.ACTION_DOWNLOAD_ALL));
        idle();
        assertFalse(BwbxUtil.engineChecked);
        assertTrue(BwbxUtil.prefetching);

        app.sendBroadcast(new Intent(pkg + BwbxUtil.ACTION_DOWNLOAD_ALL_LATER));
        idle();
        assertFalse(lastDialog().hasExtra("cancel"));
        assertEquals("com.galtenor.open.action.bwbxdla", lastDialog().getStringExtra("intentStr"));
        assertTrue(BwbxUtil.mainHandler.hasCallbacks(BwbxUtil.idleRunnable));
    }

    @Test
    public void baseUrlComesFromTheServerWithTheTryFlag() throws Exception {
        // Clearing the stored domains and both statics forces getBaseUrl to ask the server. The
        // server's answers are then expected in both the baseUrl and baseUrlBk preferences.
        app.getSharedPreferences("excl_lb_domain", 0).edit().clear().commit();
        BwbxUtil.baseUrl = null;
        setStatic("baseUrlBackup", null);
        assertEquals(server.url() + "/res/tgame/", BwbxUtil.getBaseUrl());
        assertEquals(server.url() + "/res/tgame/", app.getSharedPreferences("excl_lb_domain", 0).getString("baseUrl", null));
        assertEquals(server.url() + "/resbk/tgame/", app.getSharedPreferences("excl_lb_domain", 0).getString("baseUrlBk", null));
        assertTrue(server.requests.contains("/getresdomain.php?chid=ch1001&vercode=1&cpmeta=cp1001&pkg=com.lantenex.tgame"));
        // The flag alone switches getBaseUrl to the backup URL already stored.
        BwbxUtil.usePathBackup = true;
        assertEquals(server.url() + "/resbk/tgame/", BwbxUtil.getBaseUrl());
    }

    @Test
    public void theSpareDomainIsAskedAndTheDefaultHostServesWhenNoneAnswers() throws Exception {
        // With SPARE_DOMAIN set, the lookup is expected to go to that domain with retry=3. When
        // nothing answers, the default resources URL is expected.
        meta().putString("SPARE_DOMAIN", "spare.invalid");
        app.getSharedPreferences("excl_lb_domain", 0).edit().clear().commit();
        BwbxUtil.baseUrl = null;
        setStatic("baseUrlBackup", null);
        assertEquals("http://resources.example/tgame/", BwbxUtil.getBaseUrl());
        assertTrue(logs().contains("getResourceBase URL:http://sdk.spare.invalid/getresdomain.php"
                + "?chid=ch1001&vercode=1&cpmeta=cp1001&pkg=com.lantenex.tgame, retry=3"));
    }

    @Test
    public void handlerStepsSendTheirBroadcasts() {
        // Each step's expected effect is checked in turn. Message 1 clears progressShowing and
        // sends progress -1. Messages 2 and 3 send the missing-file and switch-full queries.
        // Message 4 branches on arg2 1, 2 and 3. Messages 6 and 7 send the size dialog and the
        // preload query.
        BwbxUtil.progressShowing = true;
        step(1, 0);
        assertFalse(BwbxUtil.progressShowing);
        assertEquals(-1, lastQuery().getIntExtra("progress", 0));
        step(2, 0);
        assertTrue(BwbxUtil.userDialogPending);
        assertEquals(BwbxUtil.ACTION_TYPE_DOWNLOAD_MISSING, lastQuery().getIntExtra("type", 0));
        step(3, 0);
        assertEquals(BwbxUtil.ACTION_TYPE_SWITCH_FULL, lastQuery().getIntExtra("type", 0));

        foreground(true);
        step(4, 1);
        assertEquals(3, lastDialog().getIntExtra("dialogtype", 0));
        assertEquals(RES_SIZE, lastDialog().getLongExtra("size", 0));
        assertFalse(lastDialog().getBooleanExtra("dataConnection", true));
        step(4, 2);
        assertEquals(BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI, lastQuery().getIntExtra("type", 0));
        assertEquals(RES_SIZE, lastQuery().getLongExtra("size", 0));
        step(4, 3);
        assertEquals(BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER, lastQuery().getIntExtra("type", 0));
        assertFalse(lastQuery().getBooleanExtra("downloadZip", true));
        step(6, 0);
        assertEquals(4, lastDialog().getIntExtra("dialogtype", 0));
        assertEquals(RES_SIZE, lastDialog().getLongExtra("size", 0));
        step(7, 0);
        assertEquals(BwbxUtil.ACTION_TYPE_PRELOAD_DIALOG, lastQuery().getIntExtra("type", 0));

        // Once success is stored, messages 4/2 and 7 must send nothing. Comparing broadcast counts
        // before and after checks this.
        app.getSharedPreferences("excl_lb_dloadInfo", 0).edit().putBoolean("success", true).commit();
        int sent = shadowOf(app).getBroadcastIntents().size();
        step(4, 2);
        step(7, 0);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void inTheBackgroundTheNetworkCheckIsPostedAgain() {
        foreground(false);
        // In the background, message 4/2 sends no query and posts idleRunnable instead.
        step(4, 2);
        assertTrue(queries().isEmpty());
        assertTrue(BwbxUtil.mainHandler.hasCallbacks(BwbxUtil.idleRunnable));
        // Removing the callback before running it means the check that follows can pass only if
        // the run posted itself again.
        BwbxUtil.mainHandler.removeCallbacks(BwbxUtil.idleRunnable);
        BwbxUtil.idleRunnable.run();
        assertTrue(BwbxUtil.mainHandler.hasCallbacks(BwbxUtil.idleRunnable));

        foreground(true);
        network(ConnectivityManager.TYPE_MOBILE);
        // In the foreground on a mobile network the run sends the no-Wi-Fi query and does not
        // repost. On Wi-Fi the next run starts prefetching.
        BwbxUtil.idleRunnable.run();
        idle();
        assertEquals(BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI, lastQuery().getIntExtra("type", 0));
        assertFalse(BwbxUtil.mainHandler.hasCallbacks(BwbxUtil.idleRunnable));
        network(ConnectivityManager.TYPE_WIFI);
        BwbxUtil.idleRunnable.run();
        assertTrue(BwbxUtil.prefetching);
    }

    @Test
    public void fullResourcesNeedNetworkASmallPackageAndRoom() throws Exception {
        network(-1);
        // Four refusals follow: no network, a context with an empty AssetManager, a 60 MiB cached
        // file, then a huge cachedResSize. They are expected to send -1, -2, -3 and -4 in that
        // order, with no query.
        BwbxUtil.downloadFullRes(app);
        network(ConnectivityManager.TYPE_WIFI);
        final AssetManager none = AssetManager.class.getConstructor().newInstance();
        assertFalse(BwbxUtil.canStartDownload(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return none;
            }
        }));
        File cached = new File(BwbxUtil.getCachePath(app) + "assets/big.bundle");
        cached.getParentFile().mkdirs();
        new RandomAccessFile(cached, "rw").setLength(60L << 20);
        BwbxUtil.downloadFullRes(app);
        cached.delete();
        setStatic("cachedResSize", Long.MAX_VALUE / 2);
        BwbxUtil.downloadFullRes(app);
        // Restored right away so the following downloadFullRes call is not refused again.
        setStatic("cachedResSize", 0L);
        assertEquals(java.util.Arrays.asList(-1, -2, -3, -4), downloadResults());
        assertTrue(queries().isEmpty());

        // A 4096-byte zip makes the fifth result 1 and the query size RES_SIZE - 4096.
        new RandomAccessFile(BwbxUtil.getZipPath(app), "rw").setLength(4096);
        BwbxUtil.downloadFullRes(app);
        assertEquals(1, downloadResults().get(4));
        assertEquals(BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_RES, lastQuery().getIntExtra("type", 0));
        assertEquals(RES_SIZE - 4096, lastQuery().getLongExtra("size", 0));
    }
}
