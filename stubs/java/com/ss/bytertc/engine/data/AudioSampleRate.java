// Stand-in for the RTC SDK (com.ss.bytertc): audio sample rate in Hz; unknown ids give AUTO.
package com.ss.bytertc.engine.data;

public enum AudioSampleRate {
    AUDIO_SAMPLE_RATE_AUTO(-1),
    AUDIO_SAMPLE_RATE_8000(8000),
    AUDIO_SAMPLE_RATE_16000(16000),
    AUDIO_SAMPLE_RATE_32000(32000),
    AUDIO_SAMPLE_RATE_44100(44100),
    AUDIO_SAMPLE_RATE_48000(48000);

    private final int mValue;

    AudioSampleRate(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static AudioSampleRate fromId(int id) {
        for (AudioSampleRate item : values()) {
            if (item.mValue == id) {
                return item;
            }
        }
        return AUDIO_SAMPLE_RATE_AUTO;
    }
}
