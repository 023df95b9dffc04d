/*
 * Selects who supplies video frames, with a numeric value for configuration.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * INNER: the engine captures the screen itself. OUTER: the host pushes the frames.
 */
public enum VideoCaptureType {
    VIDEO_CAPTURE_INNER(0),
    VIDEO_CAPTURE_OUTER(1);

    private final int mValue;

    VideoCaptureType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
