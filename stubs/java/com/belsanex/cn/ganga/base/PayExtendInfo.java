package com.belsanex.cn.ganga.base;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public class PayExtendInfo extends PayInfo {
    public PayCallback payCallback;
    public boolean isCharge;

    /** What the game hears of a payment. */
    public interface PayCallback {
        void onSuccess(String result);

        void onFailed(String reason);
    }
}
