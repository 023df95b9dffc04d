/*
 * Describes one PCM audio buffer. It maps the numeric rate and channel count onto the enums the
 * engine API uses.
 */
package com.volcengine.cloudgame.audiocapture;

/**
 * A frame of 16-bit PCM audio: samples per channel, sample rate and channel count.
 */
public class GameAudioFrame {

    /**
     * The sample rates a frame can name, each keeping its rate in Hz.
     */
    public enum GameAudioSampleRate {
        AUDIO_SAMPLE_RATE_8000(8000),
        AUDIO_SAMPLE_RATE_16000(16000),
        AUDIO_SAMPLE_RATE_32000(32000),
        AUDIO_SAMPLE_RATE_44100(44100),
        AUDIO_SAMPLE_RATE_48000(48000);

        private final int mValue;

        GameAudioSampleRate(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    /**
     * value is the channel count.
     */
    public enum GameAudioChannel {
        AUDIO_CHANNEL_MONO(1),
        AUDIO_CHANNEL_STEREO(2);

        private final int mValue;

        GameAudioChannel(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    /**
     * Interleaved 16-bit samples. From AudioCapture the buffer holds samples × channels × 2 bytes.
     */
    public byte[] buffer;
    /**
     * Counted per channel, so 480 at 48000 Hz is 10 ms.
     */
    public int samples;
    public GameAudioSampleRate sampleRate;
    public GameAudioChannel channel;

    /**
     * A rate or channel count not listed above leaves sampleRate or channel null.
     */
    public GameAudioFrame(byte[] buffer, int samples, int sampleRate, int channels) {
        this.buffer = buffer;
        this.samples = samples;
        // A linear search. The values are distinct, so at most one entry matches.
        for (GameAudioSampleRate rate : GameAudioSampleRate.values()) {
            if (rate.value() == sampleRate) {
                this.sampleRate = rate;
            }
        }
        for (GameAudioChannel ch : GameAudioChannel.values()) {
            if (ch.value() == channels) {
                this.channel = ch;
            }
        }
    }
}
