/*
 * Adds stream-wide frame rate and bitrate to the encoder stream list as statics, plus an audio
 * sample format per instance.
 */
package app.stream.engine;

import com.volcengine.cloudgame.cgengine.EncodeConfigure;

/**
 * The encoder streams (EncodeConfigure) with what EncodeConfigure does not carry: the frame rate
 * and maximum bitrate of the stream, and the audio sample format.
 */
public class VideoDescription extends EncodeConfigure {
    /**
     * These are static, so every instance and caller sees the same value. maxBitrate stays 0 until
     * it is set.
     */
    public static int frameRate = 30;
    public static int maxBitrate = 0;
    public int sampleRate = 48000;
    public int bitsPerSample = 16;
}
