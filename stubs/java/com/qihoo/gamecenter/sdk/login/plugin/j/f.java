package com.qihoo.gamecenter.sdk.login.plugin.j;

/** Stand-in for the 360 SDK's request helpers: the SDK version and a name/value pair. */
public class f {
    public static String e() {
        return "1.0";
    }

    public static class a {
        public final String a;
        public final String b;

        public a(String name, String value) {
            this.a = name;
            this.b = value;
        }
    }
}
