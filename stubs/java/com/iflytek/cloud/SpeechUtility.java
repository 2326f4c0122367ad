package com.iflytek.cloud;

import android.content.Context;

/** Stand-in for the iFlytek speech SDK: the utility that must exist before a recognizer. */
public class SpeechUtility {
    private static SpeechUtility utility;

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility();
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }
}
