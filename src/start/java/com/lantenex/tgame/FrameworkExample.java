/*
 * Robolectric run that exercises the channel adapter, the Unity-facing activity and several SDK
 * pieces in sequence, printing each outcome rather than asserting it. The login answer is preset
 * on Matrix, and afterwards the requests and events Matrix recorded and the messages UnityPlayer
 * recorded are printed. Background work gets through by idle, which sleeps and drains the main
 * looper in 20 ms steps.
 */
package com.lantenex.tgame;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.belsanex.cn.ganga.base.PayExtendInfo;
import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.belsanex.cn.ganga.qihoo.stub.ExtendImpl;
import com.belsanex.cn.ganga.qihoo.stub.PayExtendFactory;
import com.belsanex.cn.ganga.qihoo.stub.UserManagerImpl;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import resserver.ResourceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's parts once and prints what comes back: the aggregator framework's calls of the
 * channel adapter, Unity's calls of the game activity, and one call of each 360 SDK piece.
 * Run: mvn -q test -Dtest=FrameworkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared callback that prints each raw answer; here it receives the rank friend list result.
     */
    private final IDispatcherCallback print = new IDispatcherCallback() {
        @Override
        public void onFinished(String result) {
            System.out.println("  answer: " + result);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        new ResourceServer(Files.createTempDirectory("resserver").toFile(), ResourceServer.PORT);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ResourceServer.PORT));
    }

    private static void idle(long ms) throws InterruptedException {
        // Sleeps in 20 ms steps, so idle(100) drains the main looper 5 times and idle(500) 25
        // times.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            // Draining between sleeps delivers what background threads posted to the main thread
            // in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        UnityVoiceActivity activity = Robolectric.buildActivity(UnityVoiceActivity.class).setup().get();

        System.out.println("== framework: login, role, share, pay, logout");
        // Set before login so this is the answer the login callback parses.
        Matrix.setAnswer(Matrix.FUNCTION_LOGIN, "{\"errno\":0,\"data\":{\"id\":\"u100\",\"name\":\"Li Lei\",\"token\":\"tk-9\"}}");
        UserManagerImpl users = new UserManagerImpl();
        users.setUserListener(activity, new SFOnlineLoginListener() {
            @Override
            public void onLoginSuccess(SFOnlineUser user, Object params) {
                System.out.println("  login success: " + user.id + " " + user.name + " token " + user.token + " params " + params);
            }

            @Override
            public void onLoginFailed(String reason, Object params) {
                System.out.println("  login failed: " + reason);
            }

            @Override
            public void onLogout(Object params) {
                System.out.println("  logout: params " + params);
            }
        });
        // The string is the custom params object, handed back unchanged to the listener.
        users.login(activity, "login-params");
        ExtendImpl extend = new ExtendImpl();
        // The two role calls add Matrix events and the share adds a Matrix request; the loop below
        // prints the events.
        extend.setRoleData(activity, "r1", "Li Lei", "12", "z3", "Zone 3");
        extend.setData(activity, "createrole", "{\"roleId\":\"r2\",\"roleName\":\"Han\",\"vip\":\"3\"}");
        extend.setData(activity, "shareinfo", "come and play");
        for (String[] event : Matrix.events) {
            System.out.println("  role event: " + Arrays.toString(event));
        }
        PayExtendInfo info = new PayExtendInfo();
        // In ChannelAdapterTest a price of 600 gives fixed_amount true and a price of 0 gives
        // false.
        info.unitPrice = 600;
        info.payCallback = new PayExtendInfo.PayCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println("  paid: " + result);
            }

            @Override
            public void onFailed(String reason) {
                System.out.println("  pay failed: " + reason);
            }
        };
        new PayExtendFactory().payExtend(activity, info);
        users.logout(activity, "logout-params");
        // Counts every request Matrix has recorded so far, including login, share, pay and logout.
        System.out.println("  requests to the 360 SDK: " + Matrix.requests.size());

        System.out.println("== Unity: speech, mp3, clipboard, push");
        // idle(100) after starting and after stopping lets work the activity posted to the main
        // looper run.
        activity.StartRecord(new File(app.getCacheDir(), "voice.pcm").getPath(), 16000);
        idle(100);
        activity.mSpeech.hear(9, "打开", "地图");
        activity.StopRecord();
        idle(100);
        File pcm = new File(app.getCacheDir(), "voice.pcm");
        // One second at 16 kHz, 16-bit mono is 16000 samples of 2 bytes, hence 32000 bytes,
        // little-endian as PcmToMp3 expects.
        ByteBuffer samples = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range of ±32767; i = 0 gives
            // 0.
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        }
        // Files.write truncates, so whatever the recording left in voice.pcm is replaced by known
        // input.
        Files.write(pcm.toPath(), samples.array());
        File mp3 = new File(app.getCacheDir(), "voice.mp3");
        activity.ChangePcmToMp3(pcm.getPath(), mp3.getPath(), 16000);
        // length is 0 when no file was written, so the printed size shows whether encoding worked.
        System.out.println("  mp3: " + mp3.length() + " bytes");
        activity.copyTextToClipboard("room 8812");
        System.out.println("  clipboard: " + activity.GetClipboardText());
        activity.IgxinSMSSDK();
        UnityVoiceActivity.unityMessage("{\"msg\":\"gift\"}");
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  to Unity: " + Arrays.toString(message));
        }

        System.out.println("== 360 SDK pieces");
        final com.qihoo.h.a update = new com.qihoo.h.a();
        com.qihoo.f.d engine = com.qihoo.f.d.a();
        engine.a(app);
        // The checker puts the update into task.f and answers 3, leaving needUpdate untouched,
        // since by c's contract only answer 2 reports through it.
        int id = engine.a("game", new com.qihoo.f.c() {
            @Override
            public int a(com.qihoo.f.h task, Boolean[] needUpdate) {
                task.f.add(update);
                return 3;
            }

            @Override
            public void a(boolean success, int code, com.qihoo.f.h task, Object extra) {
            }
        });
        engine.a(app, id);
        // Gives the query time for its hop from the background thread to the main thread, which e
        // makes by posting to the engine's main handler.
        idle(200);
        System.out.println("  update query " + id + " done; the engine took its update in, so taking it again gives " + engine.a(update));
        com.qihoo.gamecenter.sdk.login.plugin.d.b.setFriends(Arrays.asList(new JSONObject("{\"qid\":\"a\",\"score\":5}"),
                new JSONObject("{\"qid\":\"b\",\"score\":9}")));
        com.qihoo.gamecenter.sdk.login.plugin.j.d.set("tk-9", true);
        // From these extras d.a.a builds the key rank_friend_list_false_app9_null_0_20_1, since
        // fetch_platform_friends and topnid are not set.
        new com.qihoo.gamecenter.sdk.social.plugin.e.d(app).a(new Intent().putExtra("app_id", "app9")
                .putExtra("count", "20").putExtra("start", "0").putExtra("orderby", "1"), print);
        // Leaves 500 ms for the background task before the run moves on.
        idle(500);
        // Gives ANDROID_ID, the second source listed by com.calnolor.heepay.d.b, a known value
        // before the device id is asked for.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        System.out.println("  device id: " + com.calnolor.heepay.d.a.a(app, false));
        activity.finish();
    }
}
