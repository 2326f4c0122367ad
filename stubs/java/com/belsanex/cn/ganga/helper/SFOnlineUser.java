package com.belsanex.cn.ganga.helper;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public class SFOnlineUser {
    public final String id;
    public final String name;
    public final String token;

    public SFOnlineUser(String id, String name, String token) {
        this.id = id;
        this.name = name;
        this.token = token;
    }
}
