package com.belsanex.cn.ganga.base;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public interface DoAfter {
    void afterFailed(String reason, Exception exception);

    void afterSuccess(SFOrder order);
}
