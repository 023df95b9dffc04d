// Stand-in for the RTC SDK (com.ss.bytertc): pixel format of a video frame.
package com.ss.bytertc.engine.data;

public enum VideoPixelFormat {
    I420,
    NV12,
    TEXTURE_2D,
    TEXTURE_OES
}
