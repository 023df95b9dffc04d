/*
 * Snapshot of local audio and video send statistics, delivered through
 * IEngineEventHandle.onStreamStats.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * Local stream stats of one stats window, as RtcEngineEventHandler copies them from the RTC SDK.
 * Either part is null when the SDK gave none.
 */
public class StreamStats {
    public AudioStats audioStats;
    public VideoStats videoStats;

    public static class AudioStats {
        /**
         * Field names follow the SDK's fields, and values are kept unscaled, so units are the
         * SDK's.
         */
        public float audioLossRate;
        public float sendKBitrate;
        public int recordSampleRate;
        public int rtt;
        public int numChannels;
        public int sentSampleRate;
    }

    public static class VideoStats {
        public float sentKBitrate;
        public int inputFrameRate;
        public int sentFrameRate;
        public int encoderOutputFrameRate;
        public int targetKBitrate;
        public int targetFrameRate;
        public float videoLossRate;
        public int rtt;
        public int encodedBitrate;
        public int encodedFrameWidth;
        public int encodedFrameHeight;
        public int encodedFrameCount;
        public int codecType;
    }
}
