package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK: the parameter names the game sets. */
public class SpeechConstant {
    public static final String DOMAIN = "domain";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String SAMPLE_RATE = "sample_rate";
    public static final String ASR_AUDIO_PATH = "asr_audio_path";
}
