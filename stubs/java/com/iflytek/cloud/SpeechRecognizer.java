package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek speech recognizer. There is no microphone or cloud service here: a run
 * plays the speaker, handing the listening recognizer words (delivered as an iat result) or an
 * error.
 */
public class SpeechRecognizer {
    private final Map<String, String> params = new HashMap<String, String>();
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (SpeechUtility.getUtility() == null) {
            return null;
        }
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            initListener.onInit(0);
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        listener.onBeginOfSpeech();
        return 0;
    }

    public void stopListening() {
        if (listener != null) {
            listener.onEndOfSpeech();
        }
        listener = null;
    }

    public boolean isListening() {
        return listener != null;
    }

    public boolean destroy() {
        listener = null;
        return true;
    }

    /** The speaker says these words at this volume. */
    public void hear(int volume, String... words) {
        if (listener == null) {
            return;
        }
        listener.onVolumeChanged(volume, new byte[0]);
        StringBuilder sb = new StringBuilder("{\"ws\":[");
        for (int i = 0; i < words.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"cw\":[{\"w\":")
                    .append(org.json.JSONObject.quote(words[i])).append("}]}");
        }
        listener.onResult(new RecognizerResult(sb.append("]}").toString()), true);
    }

    /** Recognition fails with this error. */
    public void fail(String description) {
        if (listener != null) {
            listener.onError(new SpeechError(description));
        }
    }
}
