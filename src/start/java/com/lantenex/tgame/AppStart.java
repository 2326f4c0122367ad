/*
 * Robolectric test that boots the application, waits for its background setup and then drives the
 * launcher activity from create to destroy. The server is started once for the class, and HTTP
 * traffic is pointed at it through the JVM proxy properties.
 */
package com.lantenex.tgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;

import resserver.ResourceServer;

/**
 * Starts the app under Robolectric, its host here: the resource-server stand-in answers the SDK,
 * GameSdk runs BwbxUtil.init, and the launcher activity goes through its lifecycle.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void startServer() throws Exception {
        ShadowLog.stream = System.out;
        // The served folder is a new temporary directory on each run.
        ResourceServer server = new ResourceServer(Files.createTempDirectory("resserver").toFile(), ResourceServer.PORT);
        // Java's HTTP client honours these properties, so plain-HTTP requests made through it
        // reach the local port whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ResourceServer.PORT));
        System.out.println("resource server at " + server.url() + " serving " + server.folder);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the init thread's base-URL lookup
        for (int i = 0; i < 50 && context.getSharedPreferences("excl_lb_domain", 0).getString("baseUrl", null) == null; i++) {
            // Polls at most 50 times at 100 ms, about 5 seconds, and goes on even if baseUrl never
            // appears.
            Thread.sleep(100);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so the test follows whatever activity
        // the app declares for launch.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible in order.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Runs main-looper work due within the next second before teardown starts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        System.out.println("app ran: " + launcher.getSimpleName() + " destroyed");
    }
}
