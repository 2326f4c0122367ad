package com.qihoo.gamecenter.sdk.social.plugin.f;

import android.content.Context;

/** Stand-in for the 360 SDK's social plugin: runs a request, null when it throws. */
public class f {
    public interface a {
        String a();
    }

    public static String a(Context context, a request) {
        try {
            return request.a();
        } catch (RuntimeException e) {
            h.b("Plugin", "request failed", e);
            return null;
        }
    }
}
