// Stand-in for the RTC SDK (com.ss.bytertc): frame rotation in degrees; unknown ids give 0.
package com.ss.bytertc.engine.data;

public enum VideoRotation {
    VIDEO_ROTATION_0(0),
    VIDEO_ROTATION_90(90),
    VIDEO_ROTATION_180(180),
    VIDEO_ROTATION_270(270);

    private final int mValue;

    VideoRotation(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static VideoRotation fromId(int id) {
        for (VideoRotation item : values()) {
            if (item.mValue == id) {
                return item;
            }
        }
        return VIDEO_ROTATION_0;
    }
}
