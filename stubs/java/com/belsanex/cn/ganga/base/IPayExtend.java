package com.belsanex.cn.ganga.base;

import android.content.Context;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public interface IPayExtend {
    void payExtend(Context context, PayInfo info);
}
