package com.qihoo.gamecenter.sdk.common;

/** Stand-in for the 360 game SDK: the callback that receives an answer as JSON text. */
public interface IDispatcherCallback {
    void onFinished(String result);
}
