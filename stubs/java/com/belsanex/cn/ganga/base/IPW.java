package com.belsanex.cn.ganga.base;

import java.io.ByteArrayOutputStream;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public class IPW extends ByteArrayOutputStream {
}
