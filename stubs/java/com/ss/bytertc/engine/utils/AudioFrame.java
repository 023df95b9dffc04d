// Stand-in for the RTC SDK (com.ss.bytertc): a PCM audio frame (16-bit samples).
package com.ss.bytertc.engine.utils;

import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;

public class AudioFrame {
    public final byte[] buffer;
    public final int samples;
    public final AudioSampleRate sampleRate;
    public final AudioChannel channel;

    public AudioFrame(byte[] buffer, int samples, AudioSampleRate sampleRate, AudioChannel channel) {
        this.buffer = buffer;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
