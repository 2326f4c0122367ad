package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK: one recognition result as JSON text. */
public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
