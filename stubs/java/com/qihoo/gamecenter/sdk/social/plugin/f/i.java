package com.qihoo.gamecenter.sdk.social.plugin.f;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.login.plugin.j.m;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the 360 SDK's social plugin request helpers: nonce and key, the error JSON, URL
 * building with a signature over the query, and parsing an answer.
 */
public class i {
    public static String j() {
        return Long.toHexString(System.nanoTime());
    }

    public static String h() {
        return UUID.randomUUID().toString();
    }

    public static String b(int errno, String errmsg) {
        try {
            return new JSONObject().put("errno", errno).put("errmsg", errmsg).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The query and the extra pairs go into the URL; the query and the signed pairs are signed with key. */
    public static String a(String baseUrl, List query, List signed, List extra, String key) {
        Uri.Builder query0 = new Uri.Builder();
        Uri.Builder sign = new Uri.Builder();
        for (Object o : query) {
            com.qihoo.gamecenter.sdk.login.plugin.j.f.a p = (com.qihoo.gamecenter.sdk.login.plugin.j.f.a) o;
            query0.appendQueryParameter(p.a, p.b);
            sign.appendQueryParameter(p.a, p.b);
        }
        for (Object o : signed) {
            com.qihoo.gamecenter.sdk.login.plugin.j.f.a p = (com.qihoo.gamecenter.sdk.login.plugin.j.f.a) o;
            sign.appendQueryParameter(p.a, p.b);
        }
        for (Object o : extra) {
            com.qihoo.gamecenter.sdk.login.plugin.j.f.a p = (com.qihoo.gamecenter.sdk.login.plugin.j.f.a) o;
            query0.appendQueryParameter(p.a, p.b);
        }
        query0.appendQueryParameter("sign", sign(sign.build().getEncodedQuery(), key));
        return baseUrl + query0.build().getEncodedQuery();
    }

    private static String sign(String query, String key) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((query + key).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The answer as m, or null when it is empty or not JSON. */
    public static m b(String tag, Context context, String result, String key, String url) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            return new m(new JSONObject(result));
        } catch (JSONException e) {
            h.b(tag, "bad answer " + result);
            return null;
        }
    }
}
