package com.belsanex.cn.ganga.base;

/**
 * Stand-in for the channel aggregator framework's config decoder. The config is hidden data that
 * this build does not read: decoding always fails, so the adapter keeps its defaults.
 */
public class IBH {
    public static byte[] decodeXorVB1(byte[] data, int key) {
        throw new UnsupportedOperationException("the hidden config is not decoded here");
    }
}
