// Stand-in for the RTC SDK (com.ss.bytertc): audio source type.
package com.ss.bytertc.engine.data;

public enum AudioSourceType {
    AUDIO_SOURCE_TYPE_EXTERNAL
}
