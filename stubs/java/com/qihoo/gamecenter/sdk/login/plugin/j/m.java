package com.qihoo.gamecenter.sdk.login.plugin.j;

import org.json.JSONObject;

/** Stand-in for the 360 SDK's parsed answer: b is its body. */
public class m {
    public final Object b;

    public m(JSONObject body) {
        this.b = body;
    }

    public String a() {
        return b.toString();
    }
}
