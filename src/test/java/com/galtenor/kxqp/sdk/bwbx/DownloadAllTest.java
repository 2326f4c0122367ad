/*
 * Tests for BwbxUtil.downloadAll and BwbxUtil.zipAndUploadLogs against the local ResourceServer. A
 * test seeds the SDK's list and MD5 map with list(), places files on the "res" or "resbk" domain
 * or pre-fills the cache, starts a run, and waits for the worker with joinWorkers. It then checks
 * which resource paths the server received, what is in the cache, the platform reports, and the
 * excl_lb_dloadInfo preferences. The last test drives uploads instead, switching the proxy port to
 * make one attempt fail.
 */
package com.galtenor.kxqp.sdk.bwbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

public class DownloadAllTest extends BwbxTestBase {

    private SharedPreferences dloadInfo() {
        return app.getSharedPreferences("excl_lb_dloadInfo", 0);
    }

    private List<String> fetched() {
        List<String> out = new ArrayList<String>();
        // Keeps only /res and /resbk requests and reduces each to its last path segment. Domain
        // lookups and uploads are left out, and a file fetched from both domains appears twice.
        for (String r : server.requests) {
            if (r.startsWith("/res")) {
                out.add(r.substring(r.lastIndexOf('/') + 1));
            }
        }
        return out;
    }

    private void cached(String name, byte[] data) throws Exception {
        // getCachePath is concatenated directly with the name, so it is expected to end with a
        // separator.
        File f = new File(BwbxUtil.getCachePath(app) + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private byte[] cached(String name) throws Exception {
        return Files.readAllBytes(new File(BwbxUtil.getCachePath(app) + name).toPath());
    }

    private Intent lastDialog() {
        // Throws if no ss dialog intent has been sent yet.
        List<Intent> ss = broadcasts("com.galtenor.open.action.ss");
        return ss.get(ss.size() - 1);
    }

    @Test
    public void theWholeListComesInTheServersOrderWithProgressAndStatistics() throws Exception {
        for (int i = 1; i <= 5; i++) {
            byte[] data = ("file " + i).getBytes();
            list("assets/d/x" + i + ".bundle", data);
            serve("res", "assets/d/x" + i + ".bundle", data);
        }
        // x1 is cached with content that matches its listed MD5. AndroidManifest.xml is cached
        // empty. The server's newreslist.txt names x5 and then x2.
        cached("assets/d/x1.bundle", "file 1".getBytes());
        cached("AndroidManifest.xml", new byte[0]);
        Files.write(new File(server.folder, "newreslist.txt").toPath(), "assets/d/x5.bundle assets/d/x2.bundle\n".getBytes());

        BwbxUtil.downloadAll(true);
        joinWorkers();

        // The expected order is x5 and x2 first, as newreslist.txt gives them, then x3 and x4 in
        // list order. x1 is never requested because its cached copy already matches.
        assertEquals(Arrays.asList("x5.bundle", "x2.bundle", "x3.bundle", "x4.bundle"), fetched());
        assertArrayEquals("file 5".getBytes(), cached("assets/d/x5.bundle"));
        // Four fetches report 40, 60, 80 and 100, consistent with counting the cached x1 as done.
        // For example, 2 of 5 files gives 40 and 5 of 5 gives 100.
        assertEquals(Arrays.asList((Object) 40, 60, 80, 100), reports(12, "progress"));
        assertEquals(Arrays.asList((Object) 1, 2), reports(11, "type"));
        assertTrue(dloadInfo().getBoolean("success", false));
        // Read with a default of true, so the run must have written false explicitly.
        assertFalse(dloadInfo().getBoolean("downloadStartStatistics", true));
    }

    @Test
    public void failuresAreReportedAndRetriedThenTheBackupDomainServes() throws Exception {
        list("assets/ok.bundle", "ok".getBytes());
        serve("res", "assets/ok.bundle", "ok".getBytes());
        list("assets/bk.bundle", "bk".getBytes());
        serve("resbk", "assets/bk.bundle", "bk".getBytes());
        // bad is listed with the MD5 of "good" but both domains serve "bad", so no download of it
        // can ever match.
        list("assets/bad.bundle", "good".getBytes());
        serve("res", "assets/bad.bundle", "bad".getBytes());
        serve("resbk", "assets/bad.bundle", "bad".getBytes());

        BwbxUtil.downloadAll(false);
        joinWorkers();

        // Three -7 reports are followed by three -5 reports, matching the maxRetry of 3 restored
        // by the base class. The values arrive as Long.
        assertEquals(Arrays.asList((Object) (-7L), -7L, -7L, -5L, -5L, -5L), reports(14, "type"));
        assertArrayEquals("bk".getBytes(), cached("assets/bk.bundle"));
        // After the failed checks the mismatched file must not remain in the cache.
        assertFalse(new File(BwbxUtil.getCachePath(app) + "assets/bad.bundle").exists());
        assertFalse(BwbxUtil.usePathBackup);
        assertFalse(BwbxUtil.fallbackAllowed);
        assertFalse(dloadInfo().getBoolean("success", false));
        assertFalse(BwbxUtil.prefetching);
    }

    @Test
    public void aCancelOrNoNetworkStopsTheRun() throws Exception {
        list("assets/c.bundle", "c".getBytes());
        serve("res", "assets/c.bundle", "c".getBytes());
        // The cancel is broadcast and handled by idle() before the run starts. The run is then
        // expected to fetch nothing and report only type 1 of action 11.
        app.sendBroadcast(new Intent(pkg + BwbxUtil.ACTION_CANCEL_DOWNLOAD_ALL));
        idle();
        BwbxUtil.downloadAll(false);
        joinWorkers();
        assertTrue(fetched().isEmpty());
        assertFalse(dloadInfo().getBoolean("success", false));
        assertFalse(BwbxUtil.prefetching);
        assertEquals(Collections.singletonList((Object) 1), reports(11, "type"));

        // The cancel left engineChecked true (InitAndSettingsTest checks this), so it is cleared
        // before the second run, which has no network at all.
        BwbxUtil.engineChecked = false;
        network(-1);
        BwbxUtil.downloadAll(true);
        joinWorkers();
        assertTrue(fetched().isEmpty());
        assertFalse(BwbxUtil.prefetching);
    }

    @Test
    public void aConnectionLostDuringTheRunEndsIt() throws Exception {
        Map md5s = BwbxUtil.md5Map;
        // Each MD5 lookup during the run drops the network first. list() writes into this map too,
        // and that never calls get. The run is expected to stop after l1, with no failure reports
        // and fallbackAllowed still true.
        BwbxUtil.md5Map = new TreeMap() {
            @Override
            public Object get(Object name) {
                network(-1);
                return super.get(name);
            }
        };
        try {
            for (String name : new String[] { "assets/l1.bundle", "assets/l2.bundle", "assets/l3.bundle" }) {
                list(name, name.getBytes());
                serve("res", name, name.getBytes());
            }
            BwbxUtil.downloadAll(false);
            joinWorkers();
        } finally {
            // Restoring the original map keeps the override out of resetSdk's clear and out of
            // later tests.
            BwbxUtil.md5Map = md5s;
        }
        assertEquals(Collections.singletonList("l1.bundle"), fetched());
        assertTrue(reports(14, "type").isEmpty());
        assertTrue(BwbxUtil.fallbackAllowed);
        assertFalse(BwbxUtil.prefetching);
    }

    @Test
    public void withoutWifiTheUserIsAsked() throws Exception {
        list("assets/w.bundle", "w".getBytes());
        network(ConnectivityManager.TYPE_MOBILE);
        // The app's own activity is made the top task while on a mobile network, so the run has a
        // foreground app to ask.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, "com.lantenex.tgame.UnityVoiceActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        BwbxUtil.downloadAll(true);
        joinWorkers();
        assertFalse(BwbxUtil.prefetching);
        // Advances the main looper 8 seconds so delayed posts run. The dialog is expected with
        // type 3 and dataConnection set.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(3, lastDialog().getIntExtra("dialogtype", 0));
        assertTrue(lastDialog().getBooleanExtra("dataConnection", false));

        // With this metadata flag off, the second run is expected to send the bwbxdla dialog
        // without a cancel extra, leave idleRunnable posted, and fetch nothing.
        meta().putBoolean("SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX", false);
        BwbxUtil.downloadAll(true);
        joinWorkers();
        assertEquals("com.galtenor.open.action.bwbxdla", lastDialog().getStringExtra("intentStr"));
        assertFalse(lastDialog().hasExtra("cancel"));
        assertTrue(BwbxUtil.mainHandler.hasCallbacks(BwbxUtil.idleRunnable));
        assertTrue(fetched().isEmpty());
    }

    @Test
    public void aNewPackageVersionDropsStaleFilesAndTheStoredBaseUrl() throws Exception {
        // The stored lastVersionBwbx of "1" differs from the APK's modification time. The stale
        // cached v.bundle and a stored baseUrl are expected to be replaced and removed.
        app.getSharedPreferences("excl_lb_extractInfo", 0).edit().putString("lastVersionBwbx", "1").commit();
        app.getSharedPreferences("excl_lb_domain", 0).edit().putString("baseUrl", "http://old.example/").commit();
        list("assets/v.bundle", "new".getBytes());
        serve("res", "assets/v.bundle", "new".getBytes());
        cached("assets/v.bundle", "old".getBytes());
        cached("assets/other.bundle", "kept".getBytes());

        BwbxUtil.downloadAll(false);
        joinWorkers();

        assertArrayEquals("new".getBytes(), cached("assets/v.bundle"));
        assertEquals(2, BwbxUtil.downloadedFileCount);
        assertFalse(app.getSharedPreferences("excl_lb_domain", 0).contains("baseUrl"));
        // The new stored version is the APK file's lastModified value written as a decimal string.
        assertEquals(String.valueOf(new File(app.getPackageResourcePath()).lastModified()),
                app.getSharedPreferences("excl_lb_extractInfo", 0).getString("lastVersionBwbx", null));
    }

    @Test
    public void visitLogsAreZippedUploadedAndDeletedOrTriedThreeTimes() throws Exception {
        File visited = new File(BwbxUtil.getSdPath(), "VisitedFiles.txt");
        File fresh = new File(BwbxUtil.getSdPath(), "newContent.txt");
        Files.write(visited.toPath(), "assets/a.bundle\n".getBytes());
        Files.write(fresh.toPath(), "2026-12-12 10:00:00 /cache/assets/b.bundle\n".getBytes());
        String zip = BwbxUtil.getSdPath() + "/ch1001_guest.zip";

        // The first upload succeeds. Both source files are expected to be deleted, and the server
        // stores the received zip under a name starting with "upload-".
        BwbxUtil.zipAndUploadLogs(new File[] { visited, fresh }, zip);

        assertFalse(visited.exists());
        assertFalse(fresh.exists());
        File[] uploads = server.folder.listFiles((dir, name) -> name.startsWith("upload-"));
        ZipFile uploaded = new ZipFile(uploads[0]);
        assertEquals("assets/a.bundle\n", new String(uploaded.getInputStream(uploaded.getEntry("VisitedFiles.txt")).readAllBytes()));
        assertTrue(uploaded.getEntry("newContent.txt") != null);
        uploaded.close();

        Files.write(visited.toPath(), "assets/c.bundle\n".getBytes());
        // Binding and closing a ServerSocket yields a port with nothing listening, so this upload
        // cannot connect. The finally block restores the real proxy port for later tests.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            BwbxUtil.zipAndUploadLogs(new File[] { visited, fresh }, zip);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(resserver.ResourceServer.PORT));
        }
        // After the failed upload the visited log must still exist.
        assertTrue(visited.exists());
        assertTrue(logs().containsAll(Arrays.asList("visitedcount:1", "visitedcount:2")));
        assertFalse(logs().contains("visitedcount:3"));
    }
}
