// Stand-in for the RTC SDK (com.ss.bytertc): local audio stats of one stats window.
package com.ss.bytertc.engine.type;

public class LocalAudioStats {
    public float audioLossRate;
    public float sendKBitrate;
    public int recordSampleRate;
    public int statsInterval;
    public int rtt;
    public int numChannels;
    public int sentSampleRate;
}
