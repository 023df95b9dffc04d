// Stand-in for the RTC SDK (com.ss.bytertc): capture settings (accepted and ignored by RTCVideo).
package com.ss.bytertc.engine.video;

public class VideoCaptureConfig {
    public enum CapturePreference { AUTO_PERFORMANCE }

    public final int width;
    public final int height;
    public final int frameRate;
    public CapturePreference capturePreference;

    public VideoCaptureConfig(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
