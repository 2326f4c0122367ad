package com.qihoo.gamecenter.sdk.social.plugin.f;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the 360 SDK's social plugin: the app id that the request carries. */
public class c {
    public static String a(Context context, Intent intent) {
        return intent.getStringExtra("app_id");
    }
}
