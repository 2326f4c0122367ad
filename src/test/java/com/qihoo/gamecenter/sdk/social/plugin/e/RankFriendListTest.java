/*
 * Tests d.a(intent, callback), whose answer is a JSON string with errno, errmsg and a data array
 * of friends. setUp seeds three friends with scores 5, 9 and 7 through b.setFriends and calls
 * j.d.set with a token and true. Tests that pass null to setFriends check the error answers. fetch
 * builds a fresh d for each call and returns the first new answer.
 */
package com.qihoo.gamecenter.sdk.social.plugin.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.d.b;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RankFriendListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<String>();
    private final IDispatcherCallback callback = new IDispatcherCallback() {
        @Override
        public void onFinished(String result) {
            answers.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        b.setFriends(Arrays.asList(new JSONObject("{\"qid\":\"a\",\"score\":5}"),
                new JSONObject("{\"qid\":\"b\",\"score\":9}"), new JSONObject("{\"qid\":\"c\",\"score\":7}")));
        com.qihoo.gamecenter.sdk.login.plugin.j.d.set("token-1", true);
    }

    private static Intent request(String count, String orderby) {
        // Every request uses app_id "app9", topnid "t1" and start "0"; only count and orderby
        // vary.
        return new Intent().putExtra("app_id", "app9").putExtra("topnid", "t1").putExtra("start", "0")
                .putExtra("count", count).putExtra("orderby", orderby);
    }

    private String fetch(Intent intent, IDispatcherCallback cb) throws InterruptedException {
        int before = answers.size();
        new d(app).a(intent, cb);
        // Up to 300 rounds of 10 ms, idling the main looper each round; null if no answer came
        // within about three seconds.
        for (int i = 0; i < 300 && answers.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.size() > before ? answers.get(before) : null;
    }

    @Test
    public void theListComesBackInTheOrderAskedAndIsKeptAndCached() throws Exception {
        Intent intent = request("20", "0");
        String result = fetch(intent, callback);
        JSONObject json = new JSONObject(result);
        assertEquals(0, json.getInt("errno"));
        // orderby "0" sorts by ascending score: a (5), c (7), b (9).
        assertEquals("[a, c, b]", qids(json));
        // The data array is stored under the app_id in rank_friend_list, and the whole answer
        // under d.a.a(intent) in social_plugin_cache.
        assertEquals(json.getJSONArray("data").toString(), app.getSharedPreferences("rank_friend_list", 0).getString("app9", null));
        assertEquals(result, app.getSharedPreferences("social_plugin_cache", 0).getString(d.a.a(intent), null));

        assertEquals("[b, c, a]", qids(new JSONObject(fetch(request("20", "1"), callback))));
        // An empty count with no orderby is accepted and gives the same descending order as
        // orderby "1".
        assertEquals("[b, c, a]", qids(new JSONObject(fetch(request("", null), callback))));
    }

    private static String qids(JSONObject json) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < json.getJSONArray("data").length(); i++) {
            ids.add(json.getJSONArray("data").getJSONObject(i).getString("qid"));
        }
        return ids.toString();
    }

    @Test
    public void aSmallOrUnreadableCountIsRefusedWithoutARequest() throws Exception {
        b.setFriends(null);
        for (String count : new String[] { "19", "many" }) {
            // 19 and a count that is not a number get the same errno 400 answer.
            JSONObject json = new JSONObject(fetch(request(count, "0"), callback));
            assertEquals(400, json.getInt("errno"));
            assertEquals("params count data is too small", json.getString("errmsg"));
        }
    }

    @Test
    public void noAnswerGivesTheRequestExceptionAndNothingIsCached() throws Exception {
        b.setFriends(null);
        Intent intent = request("20", "0");
        JSONObject json = new JSONObject(fetch(intent, callback));
        assertEquals(400, json.getInt("errno"));
        // With no friends set and a valid count, the answer is errno 400, "http request
        // exception", and nothing is cached for the request.
        assertEquals("http request exception", json.getString("errmsg"));
        assertNull(app.getSharedPreferences("social_plugin_cache", 0).getString(d.a.a(intent), null));
    }

    @Test
    public void theCacheSwitchOffLeavesNothingBehind() throws Exception {
        // With false as the second argument, the answer is not cached.
        com.qihoo.gamecenter.sdk.login.plugin.j.d.set("token-1", false);
        Intent intent = request("20", "0");
        fetch(intent, callback);
        assertNull(app.getSharedPreferences("social_plugin_cache", 0).getString(d.a.a(intent), null));
    }
}
