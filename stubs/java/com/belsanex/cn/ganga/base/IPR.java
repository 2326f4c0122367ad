package com.belsanex.cn.ganga.base;

import java.nio.charset.StandardCharsets;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public class IPR {
    private final byte[] data;
    private int pos;

    public IPR(byte[] data) {
        this.data = data;
    }

    /** A big-endian 32-bit integer. */
    public int readI32() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (data[pos++] & 0xff);
        }
        return v;
    }

    /** UTF-8 text behind a big-endian length of lengthBytes bytes. */
    public String readUTF8AsStringWithLength(int lengthBytes) {
        int len = 0;
        for (int i = 0; i < lengthBytes; i++) {
            len = (len << 8) | (data[pos++] & 0xff);
        }
        String s = new String(data, pos, len, StandardCharsets.UTF_8);
        pos += len;
        return s;
    }
}
