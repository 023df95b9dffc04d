// Stand-in for the RTC SDK (com.ss.bytertc): local video stats of one stats window.
package com.ss.bytertc.engine.type;

public class LocalVideoStats {
    public float sentKBitrate;
    public int inputFrameRate;
    public int sentFrameRate;
    public int encoderOutputFrameRate;
    public int statsInterval;
    public float videoLossRate;
    public int rtt;
    public int encodedBitrate;
    public int encodedFrameWidth;
    public int encodedFrameHeight;
    public int encodedFrameCount;
    public int codecType;
    public boolean isPSNROn;
}
