package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK (device microphone and cloud recognizer). */
public interface InitListener {
    void onInit(int code);
}
