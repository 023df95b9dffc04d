/*
 * Selects who supplies the audio, with a numeric value for the engine's configuration.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * INNER: the engine records the playback mix itself. OUTER: the host pushes the audio.
 */
public enum AudioCaptureType {
    AUDIO_CAPTURE_INNER(0),
    AUDIO_CAPTURE_OUTER(1);

    private final int mValue;

    AudioCaptureType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
