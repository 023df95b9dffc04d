// Stand-in for the RTC SDK (com.ss.bytertc): picture type of an encoded frame; unknown ids give UNKNOWN.
package com.ss.bytertc.engine.data;

public enum VideoPictureType {
    VIDEO_PICTURE_TYPE_UNKNOWN(0),
    VIDEO_PICTURE_TYPE_I(1),
    VIDEO_PICTURE_TYPE_P(2),
    VIDEO_PICTURE_TYPE_B(3);

    private final int mValue;

    VideoPictureType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static VideoPictureType fromId(int id) {
        for (VideoPictureType item : values()) {
            if (item.mValue == id) {
                return item;
            }
        }
        return VIDEO_PICTURE_TYPE_UNKNOWN;
    }
}
