package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK: an error and its description. */
public class SpeechError extends Exception {
    public SpeechError(String description) {
        super(description);
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
