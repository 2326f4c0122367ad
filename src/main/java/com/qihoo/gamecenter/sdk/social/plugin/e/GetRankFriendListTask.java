/*
 * Fetches a friend leaderboard in the background and hands the response text to an
 * IDispatcherCallback when the task finishes. doInBackground passes request to f.f.a as a
 * callback. request checks count, builds the query and extra parameter lists, and sends them with
 * a fresh key stored on the owner. On a usable response it replaces the text and caches it when
 * errno is 0. onPostExecute then gives the callback either that text or, when it is empty, a 400
 * error JSON.
 */
package com.qihoo.gamecenter.sdk.social.plugin.e;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.j.m;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class GetRankFriendListTask extends AsyncTask<Void, Void, String> {
	final d owner;
	final Intent intent;
	final IDispatcherCallback callback;

	GetRankFriendListTask(d owner, Intent intent, IDispatcherCallback callback) {
		this.owner = owner;
		this.intent = intent;
		this.callback = callback;
	}

	private String request(Intent intent) {
		boolean fetchPlatformFriends = intent.getBooleanExtra("fetch_platform_friends", false);
		// The fetch_platform_friends extra picks /rank/get when true and /rank/getapp otherwise.
		String baseUrl = "https://relation.gamebox.360.cn/11"
				+ (fetchPlatformFriends ? "/rank/get?" : "/rank/getapp?");
		List params = new ArrayList<>();
		String appId = com.qihoo.gamecenter.sdk.social.plugin.f.c.a(owner.context, intent);
		String nonce = com.qihoo.gamecenter.sdk.social.plugin.f.i.j();
		String topnid = intent.getStringExtra("topnid");
		String orderby = intent.getStringExtra("orderby");
		String start = intent.getStringExtra("start");
		String count = intent.getStringExtra("count");
		String accessToken = com.qihoo.gamecenter.sdk.login.plugin.j.d.h();
		params.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("appid", appId));
		params.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("nonce", nonce));
		params.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("topnid", topnid));
		params.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("start", start));
		params.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("count", count));
		// A non-empty count below 20 returns a 400 error JSON without any request, and text that
		// is not a number parses as 0 and fails too: "10" and "abc" are refused, "20" passes. A
		// missing or empty count skips the check.
		if (!TextUtils.isEmpty(count)) {
			int countValue = 0;
			try {
				countValue = Integer.parseInt(count);
			} catch (Exception e) {}
			if (countValue < 20) {
				return com.qihoo.gamecenter.sdk.social.plugin.f.i.b(400, "params count data is too small");
			}
		}
		// Only the exact string "0" gives ascending; null, empty or any other value gives
		// descending.
		if (!TextUtils.isEmpty(orderby) && "0".equals(orderby)) {
			params.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("orderby", "asc"));
		} else {
			params.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("orderby", "desc"));
		}
		List extraParams = new ArrayList<>();
		extraParams.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("access_token", accessToken));
		String sdkVer = com.qihoo.gamecenter.sdk.login.plugin.j.f.e();
		extraParams.add(new com.qihoo.gamecenter.sdk.login.plugin.j.f.a("sdkver", sdkVer));
		// A fresh key is stored in the owner per request and used both to build the URL and to read
		// the response.
		owner.key = com.qihoo.gamecenter.sdk.social.plugin.f.i.h();
		String requestUrl = com.qihoo.gamecenter.sdk.social.plugin.f.i.a(baseUrl, params, extraParams, extraParams, owner.key);
		String result = com.qihoo.gamecenter.sdk.login.plugin.d.b.a(owner.context, requestUrl, owner.key);
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "appid=" + appId });
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "nonce=" + nonce });
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "topnid=" + topnid });
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "start=" + start });
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "count=" + count });
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "orderby=" + orderby });
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", "sdkver = ", sdkVer);
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "url=" + requestUrl });
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "result=" + result });
		m response = com.qihoo.gamecenter.sdk.social.plugin.f.i.b("Plugin.GetRankFriendListTask", owner.context, result,
				owner.key, requestUrl);
		// Without a response object or its b field, result stays the raw text from the request and
		// nothing is cached.
		if (response != null && response.b != null) {
			d.a(owner.context, response.b);
			result = response.a();
			try {
				// Exceptions here are swallowed so that caching and the return still happen.
				b.a(owner.context, owner.a(result), appId);
			} catch (Exception e) {}
			cache(owner.context, intent, result);
		}
		return result;
	}

	private void cache(Context context, Intent intent, String result) {
		// Nothing reaches the cache calls unless j.d.e() is true and result parses with errno 0; a
		// missing errno counts as -1, so {"errno":0} passes and {"errno":1} does not.
		if (com.qihoo.gamecenter.sdk.login.plugin.j.d.e()) {
			String cacheKey = d.a.a(intent);
			if (!TextUtils.isEmpty(result)) {
				try {
					if (new JSONObject(result).optInt("errno", -1) == 0) {
						com.qihoo.gamecenter.sdk.social.plugin.a.b.b(context, cacheKey);
						com.qihoo.gamecenter.sdk.social.plugin.a.b.a(context, cacheKey, result);
					}
				} catch (JSONException e) {
					com.qihoo.gamecenter.sdk.social.plugin.f.h.b("Plugin.GetRankFriendListTask",
							"GetRankListTask setCache error is " + e.getLocalizedMessage());
					com.qihoo.gamecenter.sdk.social.plugin.f.h.b("Plugin.GetRankFriendListTask", "", e);
				}
			}
		}
	}

	@Override
	protected String doInBackground(Void[] params) { 
		return com.qihoo.gamecenter.sdk.social.plugin.f.f.a(owner.context, new com.qihoo.gamecenter.sdk.social.plugin.f.f.a()
		{
			@Override
			public String a()
			{
				return request(intent);
			}
		});
	}

	protected void a(String result)
	{
		// With no callback the result is dropped; a null or empty result becomes a 400 "http
		// request exception" JSON, otherwise the text goes to the callback unchanged.
		if (this.callback != null)
			if (TextUtils.isEmpty(result)) {
				com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "GetRankFriendListTask result is " + result });
				String resultJsonString = com.qihoo.gamecenter.sdk.social.plugin.f.i.b(400, "http request exception");
				this.callback.onFinished(resultJsonString);
			} else {
				com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", new Object[] { "GetRankFriendListTask result is " + result });
				this.callback.onFinished(result);
			}
	}

	@Override
	protected void onPostExecute(String result) {
		// AsyncTask runs this on the main thread with the value doInBackground returned.
		a(result);
	}
}
