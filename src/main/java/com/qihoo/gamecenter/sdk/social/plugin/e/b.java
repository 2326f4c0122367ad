package com.qihoo.gamecenter.sdk.social.plugin.e;

import android.content.Context;

import org.json.JSONArray;

/**
 * Keeps the last rank friend list of each app.
 */
class b {
	static void a(Context context, JSONArray list, String appId) {
		// Replaces the appId's entry each time; a null list is stored as "null".
		context.getSharedPreferences("rank_friend_list", 0).edit().putString(appId, String.valueOf(list)).commit();
	}
}
