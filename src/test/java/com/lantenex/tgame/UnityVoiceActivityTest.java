/*
 * Robolectric tests of UnityVoiceActivity and WXEntryActivity that watch what the activities send
 * elsewhere. SFOnlineHelper calls and the activity's j2game output are read back from ShadowLog.
 * Messages to the game are String arrays of object, method and argument collected in
 * UnityPlayer.messages, and Matrix keeps the intents it receives. Both collections are static, so
 * clear() empties them before each test. The speech tests drive mSpeech directly with hear and
 * fail.
 */
package com.lantenex.tgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechUtility;
import com.igexin.sdk.PushManager;
import com.lantenex.tgame.wxapi.WXEntryActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityVoiceActivityTest {

    @Before
    public void clear() {
        UnityPlayer.messages.clear();
        Matrix.reset();
    }

    /**
     * Only the message text, in the order logged under that tag.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Throws when no message was sent, which fails the test.
     */
    private static String[] lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void lifecycleReachesTheHelperAndRunningIsTheFrontActivity() {
        ActivityController<UnityVoiceActivity> first = Robolectric.buildActivity(UnityVoiceActivity.class).setup();
        assertNotNull(SpeechUtility.getUtility());
        assertNotNull(first.get().mSpeech);
        assertSame(first.get(), UnityVoiceActivity.Running);
        // Right after setup only onCreate has reached the helper; onResume appears once the main
        // looper has run for a second.
        assertEquals("[onCreate UnityVoiceActivity]", logs("SFOnlineHelper").toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(logs("SFOnlineHelper").contains("onResume UnityVoiceActivity"));

        // Running follows the activity that resumed last: the second after its setup, the first
        // again after its restart.
        first.pause().stop();
        ActivityController<UnityVoiceActivity> second = Robolectric.buildActivity(UnityVoiceActivity.class).setup();
        assertSame(second.get(), UnityVoiceActivity.Running);
        first.restart().start().resume();
        assertSame(first.get(), UnityVoiceActivity.Running);
        first.pause().stop().destroy();
        List<String> calls = logs("SFOnlineHelper");
        assertEquals("onDestroy UnityVoiceActivity", calls.get(calls.size() - 1));
        assertTrue(calls.containsAll(java.util.Arrays.asList("onPause UnityVoiceActivity",
                "onStop UnityVoiceActivity", "onRestart UnityVoiceActivity")));
    }

    @Test
    public void speechGoesFromTheRecognizerToUnity() {
        UnityVoiceActivity activity = Robolectric.buildActivity(UnityVoiceActivity.class).setup().get();
        // Recording starts through the main looper, hence the idle before isListening is checked.
        activity.StartRecord("/sdcard/voice.pcm", 16000);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.mSpeech.isListening());
        assertEquals("iat", activity.mSpeech.getParameter(SpeechConstant.DOMAIN));
        assertEquals("zh_cn", activity.mSpeech.getParameter(SpeechConstant.LANGUAGE));
        assertEquals("mandarin", activity.mSpeech.getParameter(SpeechConstant.ACCENT));
        // The int rate is kept as its decimal string.
        assertEquals("16000", activity.mSpeech.getParameter(SpeechConstant.SAMPLE_RATE));
        assertEquals("/sdcard/voice.pcm", activity.mSpeech.getParameter(SpeechConstant.ASR_AUDIO_PATH));

        // Volume 12 arrives first as OnVolumeChange; the two partial results are joined into one
        // OnVoiceResult.
        activity.mSpeech.hear(12, "打开", "地图");
        assertArrayEquals(new String[] { "ChatVoiceHelper", "OnVolumeChange", "12" }, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] { "ChatVoiceHelper", "OnVoiceResult", "打开地图" }, lastMessage());
        // The error text reaches OnVoiceError unchanged.
        activity.mSpeech.fail("you did not speak");
        assertArrayEquals(new String[] { "ChatVoiceHelper", "OnVoiceError", "you did not speak" }, lastMessage());

        activity.StopRecord();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.mSpeech.isListening());
    }

    @Test
    public void iatResultsAreJoinedAndUnreadableOnesGiveNothing() {
        // Only the first candidate of each cw list counts: "你" is taken over "尼", then "好" is
        // appended.
        assertEquals("你好", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"你\"},{\"w\":\"尼\"}]},{\"cw\":[{\"w\":\"好\"}]}]}"));
        // An empty candidate list and text that is not JSON both give "", not null.
        assertEquals("", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[]}]}"));
        assertEquals("", JsonParser.parseIatResult("not json"));
    }

    @Test
    public void pcmBecomesAnMp3OfTheSameLength() throws Exception {
        File dir = Files.createTempDirectory("pcm").toFile();
        File pcm = new File(dir, "voice.pcm");
        File mp3 = new File(dir, "voice.mp3");
        // 16000 16-bit little-endian samples: one second of a 440 Hz sine at 16 kHz with a peak of
        // 8000.
        ByteBuffer samples = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        }
        Files.write(pcm.toPath(), samples.array());
        UnityVoiceActivity activity = Robolectric.buildActivity(UnityVoiceActivity.class).setup().get();

        activity.ChangePcmToMp3(pcm.getPath(), mp3.getPath(), 16000);

        byte[] data = Files.readAllBytes(mp3.toPath());
        int[] kbps = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
        int frames = 0;
        // Walks frame headers for as long as the sync bits hold (0xFF, then the top three bits of
        // the next byte), so any trailing bytes that are not a frame end the count.
        for (int pos = 0; pos + 4 <= data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xe0) == 0xe0; frames++) {
            assertEquals("MPEG-2", 2, (data[pos + 1] >> 3) & 3);
            assertEquals("16 kHz", 2, (data[pos + 2] >> 2) & 3);
            // In MPEG-2 Layer III a frame is 72 × bitrate / sample rate bytes plus the padding
            // bit; index 4 (32 kbps) gives 72 × 32000 / 16000 = 144 bytes, or 145 when padded.
            pos += 72 * kbps[(data[pos + 2] >> 4) & 15] * 1000 / 16000 + ((data[pos + 2] >> 1) & 1);
        }
        // Each frame holds 576 samples, so 28 frames make 1.008 s; the check allows 0.15 s either
        // way.
        double seconds = frames * 576 / 16000.0;
        assertEquals(1.0, seconds, 0.15);

        // A missing input file makes the activity log "false" under j2game.
        activity.ChangePcmToMp3(new File(dir, "missing.pcm").getPath(), mp3.getPath(), 16000);
        assertTrue(logs("j2game").contains("false"));
    }

    @Test
    public void clipboardGivesBackTheCopiedTextOrNothing() {
        UnityVoiceActivity activity = Robolectric.buildActivity(UnityVoiceActivity.class).setup().get();
        // With nothing copied the result is "", not null.
        assertEquals("", activity.GetClipboardText());
        activity.copyTextToClipboard("room 8812");
        assertEquals("room 8812", activity.GetClipboardText());
    }

    @Test
    public void pushAndMessagesReachTheirServices() {
        UnityVoiceActivity activity = Robolectric.buildActivity(UnityVoiceActivity.class).setup().get();
        activity.IgxinSMSSDK();
        // The push service receives the application context, not the activity.
        assertSame(RuntimeEnvironment.getApplication(), PushManager.getInstance().getContext());
        UnityVoiceActivity.unityMessage("{\"msg\":\"gift\"}");
        // A push payload reaches StartUp's IgexinMessage method as given.
        assertArrayEquals(new String[] { "StartUp", "IgexinMessage", "{\"msg\":\"gift\"}" }, lastMessage());
        activity.GetVerificationCode("13800000000", "login");
        // The number and purpose follow "suc" with no separator.
        assertTrue(logs("j2game").contains("GetVerificationCode suc13800000000login"));
    }

    @Test
    public void wxEntryHandsItsIntentToMatrixAndFinishes() {
        Intent intent = new Intent().putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        Intent sent = Matrix.requests.get(0);
        // The first request carries function_code 2070 and the original _wxapi_command_type, and
        // the activity is finishing after create alone.
        assertEquals(2070, sent.getIntExtra("function_code", 0));
        assertEquals(1, sent.getIntExtra("_wxapi_command_type", 0));
        assertTrue(activity.isFinishing());
    }
}
