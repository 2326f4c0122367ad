package com.qihoo.gamecenter.sdk.social.plugin.e;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the rank friend list: starts the background task GetRankFriendListTask and reads the list out
 * of its result.
 */
public class d {
	final Context context;
	/**
	 * Replaced by each request and read back to parse its reply; shared by every task started from
	 * this object.
	 */
	String key;

	public d(Context context) {
		this.context = context;
	}

	/** Fetches the list that the intent asks for and hands the JSON result to the callback. */
	public void a(Intent intent, IDispatcherCallback callback) {
		new GetRankFriendListTask(this, intent, callback).execute();
	}

	/** The list of a result ({"errno":0,"data":[...]}), or null. */
	JSONArray a(String result) {
		try {
			// Also null when data is missing or not an array.
			return new JSONObject(result).optJSONArray("data");
		} catch (Exception e) {
			return null;
		}
	}

	/** Logs the parsed answer's body. */
	static void a(Context context, Object body) {
		com.qihoo.gamecenter.sdk.social.plugin.f.h.a("Plugin.GetRankFriendListTask", "body=", body);
	}

	static class a {
		/** The cache key of a rank request: what it asks for. */
		static String a(Intent intent) {
			// Null extras appear as "null", and orderby is kept raw, so "1" and "2" get separate
			// entries. E.g. app_id app9, start 0, count 20, orderby 1 gives
			// rank_friend_list_false_app9_null_0_20_1.
			return "rank_friend_list_" + intent.getBooleanExtra("fetch_platform_friends", false)
					+ "_" + intent.getStringExtra("app_id") + "_" + intent.getStringExtra("topnid")
					+ "_" + intent.getStringExtra("start") + "_" + intent.getStringExtra("count")
					+ "_" + intent.getStringExtra("orderby");
		}
	}
}
