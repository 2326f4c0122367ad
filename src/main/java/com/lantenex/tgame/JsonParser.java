package com.lantenex.tgame;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the speech recognizer's iat results.
 */
public class JsonParser {

	/**
	 * Joins the first candidate word of each segment of {"ws":[{"cw":[{"w":"..."}]}]}; an answer
	 * that cannot be read gives "".
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only cw[0] is used; an empty cw array throws, and the whole result becomes "".
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return ret.toString();
	}
}
