// Stand-in for the RTC SDK (com.ss.bytertc): media stream type; value is the audio (1) and video (2) bit mask.
package com.ss.bytertc.engine.type;

public enum MediaStreamType {
    RTC_MEDIA_STREAM_TYPE_AUDIO(1),
    RTC_MEDIA_STREAM_TYPE_VIDEO(2),
    RTC_MEDIA_STREAM_TYPE_BOTH(3);

    public final int value;

    MediaStreamType(int value) {
        this.value = value;
    }

    public static MediaStreamType fromMask(int mask) {
        return values()[mask - 1];
    }
}
