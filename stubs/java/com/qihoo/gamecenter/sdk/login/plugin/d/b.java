package com.qihoo.gamecenter.sdk.login.plugin.d;

import android.content.Context;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.social.plugin.f.i;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the 360 relation server. A run gives it friends ({"qid","nick","score"} each); it
 * answers the rank request with those friends ordered by score as asked, from start, at most count
 * of them. Without friends it is unreachable and answers "".
 */
public class b {
    private static List<JSONObject> friends;

    public static synchronized void setFriends(List<JSONObject> list) {
        friends = list;
    }

    public static synchronized String a(Context context, String url, String key) {
        if (friends == null) {
            return "";
        }
        try {
            Uri uri = Uri.parse(url);
            List<JSONObject> sorted = new ArrayList<JSONObject>(friends);
            final boolean asc = "asc".equals(uri.getQueryParameter("orderby"));
            Collections.sort(sorted, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject x, JSONObject y) {
                    int c = Integer.compare(x.optInt("score"), y.optInt("score"));
                    return asc ? c : -c;
                }
            });
            int start = parse(uri.getQueryParameter("start"), 0);
            int count = parse(uri.getQueryParameter("count"), sorted.size());
            JSONArray data = new JSONArray();
            for (int n = start; n < sorted.size() && n < start + count; n++) {
                data.put(sorted.get(n));
            }
            return new JSONObject().put("errno", 0).put("errmsg", "").put("data", data).toString();
        } catch (Exception e) {
            return i.b(500, String.valueOf(e));
        }
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }
}
