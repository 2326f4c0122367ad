package com.belsanex.cn.ganga.base;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public class SFOrder {
    public final String id;

    public SFOrder(String id) {
        this.id = id;
    }
}
