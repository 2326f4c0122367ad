package com.belsanex.cn.ganga.base;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public class IR {
    /** The folder of the framework's bundled resources. */
    public static String Base() {
        return "/ganga/";
    }
}
