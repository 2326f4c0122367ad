/*
 * Runs the missing-file path from end to end. Each test first lists a name with its bytes (list)
 * and may put the bytes on the test server (serve). It then calls a Unity, Cocos or WWW hook, or
 * BwbxUtil.getMissingFile, and checks the returned cache path, the cached bytes, the server's
 * requests, broadcast intents and files under the SD path. Much of the state involved is static on
 * BwbxUtil, WWW and the two record-mode singletons. For that reason the @Before method puts both
 * singletons in play mode, and the @After method clears the WWW class and the newContent writer.
 */
package com.galtenor.kxqp.sdk.bwbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MissingFileTest extends BwbxTestBase {
    private String cache;

    /** Unity's own WWW class, as the engine hands it in. */
    static class EngineWWW {
        /**
         * Static, so the test can read what WWW passed in without a handle on the instance; each
         * construction overwrites it.
         */
        static String url;

        EngineWWW(int id, String content, byte[] post, Map headers) {
            url = content;
        }
    }

    @Before
    public void playMode() {
        // Expected paths are this prefix with the listed name appended directly, e.g. cache +
        // "assets/a.bundle".
        cache = BwbxUtil.getCachePath(app);
        // Only recordModeWritesEachNameOnce turns recording on, and it does so inside the test.
        BwbxUnity.getInstance().setRecordMode(false);
        BwbxCocos.getInstance().setRecordMode(false);
    }

    @After
    public void closeLogs() throws Exception {
        WWW.mUnityWWWClass = null;
        // Only the WWW test opens this writer; closing it flushes newContent.txt, and nulling both
        // fields lets the next test start a new one.
        if (BwbxUtil.newContentBufw != null) {
            BwbxUtil.newContentBufw.close();
        }
        BwbxUtil.newContentBufw = null;
        BwbxUtil.newContentFw = null;
    }

    private static void zip(File zip, String entry, byte[] data) throws Exception {
        // Closing the stream writes the zip's central directory; without that the archive could
        // not be read back.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry(entry));
        zos.write(data);
        zos.close();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    @Test
    public void theUnityHookDownloadsAListedFileAndReportsTheTransfer() throws Exception {
        byte[] data = "unity bundle".getBytes();
        list("assets/a.bundle", data);
        serve("res", "assets/a.bundle", data);
        // A name other than the one fetched, so the forwarded line carries both: tf is the fetched
        // name and lf this one, each URL-encoded ('/' becomes %2F).
        BwbxUtil.downloadingName = "assets/other.bundle";
        meta().putBoolean("NOTIFY_SWITCH_5", true);

        // The part after base.apk/ is looked up in the list, so ".../base.apk/assets/a.bundle"
        // gives cache + "assets/a.bundle".
        String path = UnityAssetRedirector.onAccessAsset("/data/app/com.lantenex.tgame/base.apk/assets/a.bundle");

        assertEquals(cache + "assets/a.bundle", path);
        assertArrayEquals(data, read(path));
        joinWorkers();
        // Read only after joinWorkers, because the forward report reaches the server folder after
        // the hook has returned.
        String forwarded = new String(read(server.folder + "/fileforward.txt"), StandardCharsets.UTF_8);
        assertTrue(forwarded, forwarded.contains("&tf=assets%2Fa.bundle&lf=assets%2Fother.bundle"));
        // A .resS name and a name never listed both give null instead of a cache path.
        assertNull(UnityAssetRedirector.onAccessAsset("assets/a.resS"));
        assertNull(UnityAssetRedirector.onAccessAsset("assets/unlisted.bundle"));
    }

    @Test
    public void aPauseAfterTheProgressAsksToDownloadTheRestOnWifi() throws Exception {
        meta().putBoolean("SHOW_LOADING_PROGRESS_BWBX_IMMEDIATELY", true);
        String[] names = { "assets/p/big.bundle", "assets/p/quick.bundle", "assets/p/next.bundle", "assets/p/rest.bundle" };
        for (String name : names) {
            // The first file is 1100 KB; the other three carry their own names as bytes, which the
            // final check compares.
            byte[] data = name.contains("big") ? new byte[1100 * 1024] : name.getBytes();
            list(name, data);
            serve("res", name, data);
        }
        UnityAssetRedirector.onAccessAsset("/data/app/base.apk/" + names[0]);
        // Timeline: 400 ms after each of the first two accesses no dialog is pending; 200 ms
        // later, 600 ms after the second access, one is pending.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        UnityAssetRedirector.onAccessAsset("/data/app/base.apk/" + names[1]);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(BwbxUtil.userDialogPending);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(BwbxUtil.userDialogPending);
        int asked = 0;
        // Counts only user queries of type ACTION_TYPE_DOWNLOAD_MISSING; exactly one is expected.
        for (Intent i : broadcasts(pkg + BwbxUtil.ACTION_QUERY_USER)) {
            asked += i.getIntExtra(BwbxUtil.ACTION_TYPE, 0) == BwbxUtil.ACTION_TYPE_DOWNLOAD_MISSING ? 1 : 0;
        }
        assertEquals(1, asked);

        // names[2] is still served after the query, and after joinWorkers names[3], which no hook
        // asked for, is cached as well.
        assertEquals(cache + names[2], UnityAssetRedirector.onAccessAsset("/data/app/base.apk/" + names[2]));
        joinWorkers();
        assertFalse(BwbxUtil.userDialogPending);
        assertArrayEquals(names[3].getBytes(), read(cache + names[3]));
    }

    @Test
    public void cocosHooksTakeListedFilesAndLeaveTheSdPathAlone() throws Exception {
        byte[] png = "png bytes".getBytes();
        list("assets/res/b.png", png);
        serve("res", "assets/res/b.png", png);
        // Cocos names are looked up under assets/res/, so "b.png" matches the listed
        // "assets/res/b.png" while "c.png" is unlisted.
        assertTrue(BwbxCocos.postCheckProcess(false, "b.png"));
        assertFalse(BwbxCocos.postCheckProcess(false, "c.png"));
        assertArrayEquals(png, BwbxCocos.postDataProcess(false, "b.png"));
        // With true as the first argument, the data hook gives null even for a listed name.
        assertNull(BwbxCocos.postDataProcess(true, "b.png"));
        assertEquals(cache + "assets/res/b.png", BwbxCocos.preFileProcess("b.png"));
        assertEquals(cache + "assets/res/b.png", CocosRedirector.onAccessAsset("b.png"));
        assertNull(CocosRedirector.onAccessAsset(BwbxUtil.getSdPath() + "/b.png"));
        // Several hooks touched b.png, yet the server saw exactly one request.
        assertEquals(Arrays.asList("/res/tgame/assets/res/b.png"), server.requests);
    }

    @Test
    public void localZipsServeBeforeTheNetwork() throws Exception {
        byte[] z = "from lbres".getBytes();
        list("assets/z.bundle", z);
        // lbres.zip in the SD folder answers without the network; it is deleted afterwards, so the
        // second half has to use the full zip.
        zip(new File(BwbxUtil.getSdPath(), "lbres.zip"), "assets/z.bundle", z);
        assertArrayEquals(z, read(BwbxUtil.getMissingFile("assets/z.bundle")));
        new File(BwbxUtil.getSdPath(), "lbres.zip").delete();

        byte[] f = "from full".getBytes();
        list("assets/f.bundle", f);
        File full = new File(server.folder, "full.zip");
        zip(full, "assets/f.bundle", f);
        // Registers version "2" with the zip path; getFullVer reads the version back.
        BwbxUtil.setFull("2", full.getPath());
        assertEquals("2", BwbxUtil.getFullVer());
        assertArrayEquals(f, read(BwbxUtil.getMissingFile("assets/f.bundle")));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void failedDownloadsWaitForRetryAndSwitchDomains() throws Exception {
        // Set before any fetch in this test.
        BwbxUtil.maxRetry = 2;
        byte[] d = "backup only".getBytes();
        list("assets/bk.bundle", d);
        // bk.bundle exists only under "resbk", and m.bundle is served there with bytes that differ
        // from the listed ones.
        serve("resbk", "assets/bk.bundle", d);
        list("assets/m.bundle", "good".getBytes());
        serve("resbk", "assets/m.bundle", "bad".getBytes());

        // One retry query with errcode -7; after the user retries, usePathBackup is on, kept as
        // usePathBk in excl_lb_domain, and the file is cached.
        fetchWithRetry("assets/bk.bundle", 1);
        assertEquals(-7L, retries().get(0).getLongExtra("errcode", 0));
        assertTrue(BwbxUtil.usePathBackup);
        assertTrue(app.getSharedPreferences("excl_lb_domain", 0).getBoolean("usePathBk", false));
        assertArrayEquals(d, read(cache + "assets/bk.bundle"));

        // retries() counts every broadcast since the test began, so this waits for the second one,
        // carrying -5; afterwards both flags are off, usePathBk is removed and the mismatched
        // bytes are not cached.
        fetchWithRetry("assets/m.bundle", 2);
        assertEquals(-5L, retries().get(1).getLongExtra("errcode", 0));
        assertFalse(BwbxUtil.usePathBackup);
        assertFalse(BwbxUtil.fallbackAllowed);
        assertFalse(app.getSharedPreferences("excl_lb_domain", 0).contains("usePathBk"));
        assertFalse(new File(cache + "assets/m.bundle").exists());
        assertEquals(Arrays.asList((Object) (-7L), -5L, -7L), reports(14, "type"));
    }

    private List<Intent> retries() {
        return broadcasts(pkg + BwbxUtil.ACTION_QUERY_RETRY);
    }

    /** Fetches on a game thread and plays the user who taps retry once the SDK asks. */
    private void fetchWithRetry(final String name, final int asks) throws Exception {
        // getMissingFile parks in WAITING until userRetry, so it runs on its own thread while this
        // one polls.
        final Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                BwbxUtil.getMissingFile(name);
            }
        });
        game.start();
        // Waits for both the asks-th retry broadcast and a parked game thread, so userRetry
        // arrives while the thread waits.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retries().size() == asks && game.getState() == Thread.State.WAITING;
            }
        });
        BwbxUtil.userRetry();
        // A capped join plus the isAlive check turn a thread that never wakes into a failure
        // instead of a hang.
        game.join(30000);
        assertFalse(game.isAlive());
    }

    @Test
    public void recordModeWritesEachNameOnce() throws Exception {
        BwbxUnity.getInstance().setRecordMode(true);
        BwbxCocos.getInstance().setRecordMode(true);
        assertNull(UnityAssetRedirector.onAccessAsset("/data/app/base.apk/assets/rec/u.bundle"));
        assertTrue(BwbxCocos.postCheckProcess(true, "rec/c.png"));
        assertNull(BwbxCocos.postDataProcessNew("rec/d.json"));
        assertEquals("/abs/rec/e.bin", BwbxCocos.preFileProcess("/abs/rec/e.bin"));
        // A repeated name adds no line; an unlisted name with false gives false and is not
        // recorded.
        BwbxCocos.postCheckProcess(true, "rec/c.png");
        assertFalse(BwbxCocos.postCheckProcess(false, "rec/missing.png"));
        // Unity names keep their assets/ path, Cocos ones gain assets/res/, the JSON name gains
        // assets/, and the absolute path stays as given.
        assertEquals(Arrays.asList("assets/rec/u.bundle", "assets/res/rec/c.png", "assets/rec/d.json", "/abs/rec/e.bin"),
                Files.readAllLines(Paths.get(BwbxUtil.getSdPath(), "fileSet.txt")));
    }

    @Test
    public void wwwPassesACachedCopyOnAndLogsTheRedirect() throws Exception {
        WWW.mUnityWWWClass = EngineWWW.class;
        meta().putBoolean("NOTIFY_SWITCH_4", true);
        byte[] w = "scene".getBytes();
        list("assets/w.unity3d", w);
        serve("res", "assets/w.unity3d", w);
        new WWW(1, "jar:file:/data/app/com.lantenex.tgame/base.apk!/assets/w.unity3d", null, null);
        assertEquals("file://" + cache + "assets/w.unity3d", EngineWWW.url);
        String log = new String(read(BwbxUtil.getSdPath() + "/newContent.txt"), StandardCharsets.UTF_8);
        assertTrue(log, log.trim().endsWith(" " + cache + "assets/w.unity3d"));
        // An unlisted http URL reaches the engine class unchanged.
        new WWW(2, "http://cdn.example/x.unity3d", null, null);
        assertEquals("http://cdn.example/x.unity3d", EngineWWW.url);
    }

    @Test
    public void houdiniLoadsTheLibraryAtThePathGiven() throws Exception {
        File lib = new File(server.folder, "libhoudini-test.so");
        // Copied under a new name, so the library can only be found by the exact path passed to
        // loadNativeLibrary.
        Files.copy(Paths.get(System.getProperty("java.library.path"), "libzmcocos.so"), lib.toPath());
        HoudiniBridge.loadNativeLibrary(lib.getPath());
        // /proc/self/maps lists the files mapped into the process, so the path appearing there
        // shows the library was loaded; this check needs Linux.
        assertTrue(new String(read("/proc/self/maps"), StandardCharsets.UTF_8).contains(lib.getPath()));
        try {
            HoudiniBridge.loadNativeLibrary(server.folder + "/libabsent.so");
            fail("no such library");
        } catch (UnsatisfiedLinkError expected) {
        }
    }
}
