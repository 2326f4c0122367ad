package com.qihoo.gamecenter.sdk.login.plugin.j;

/** Stand-in for the 360 SDK's login state: the access token and the cache switch, set by a run. */
public class d {
    private static String token;
    private static boolean cacheEnabled;

    public static void set(String accessToken, boolean cache) {
        token = accessToken;
        cacheEnabled = cache;
    }

    public static String h() {
        return token;
    }

    public static boolean e() {
        return cacheEnabled;
    }
}
