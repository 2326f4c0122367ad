package com.belsanex.cn.ganga.base;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public abstract class PayExtend implements IPayExtend {
    /** Makes an order with a fresh id and hands it to afterSuccess. */
    protected void createOrder(Context context, PayInfo info, DoAfter doAfter, Object extra) {
        SFOrder order = new SFOrder(UUID.randomUUID().toString());
        Log.d("PayExtend", "createOrder " + order.id + " unitPrice=" + info.unitPrice);
        doAfter.afterSuccess(order);
    }
}
