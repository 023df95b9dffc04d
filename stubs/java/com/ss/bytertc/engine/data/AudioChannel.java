// Stand-in for the RTC SDK (com.ss.bytertc): audio channel count; unknown ids give AUTO.
package com.ss.bytertc.engine.data;

public enum AudioChannel {
    AUDIO_CHANNEL_AUTO(-1),
    AUDIO_CHANNEL_MONO(1),
    AUDIO_CHANNEL_STEREO(2);

    private final int mValue;

    AudioChannel(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static AudioChannel fromId(int id) {
        for (AudioChannel item : values()) {
            if (item.mValue == id) {
                return item;
            }
        }
        return AUDIO_CHANNEL_AUTO;
    }
}
