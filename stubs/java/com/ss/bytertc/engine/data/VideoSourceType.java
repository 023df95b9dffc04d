// Stand-in for the RTC SDK (com.ss.bytertc): video source type.
package com.ss.bytertc.engine.data;

public enum VideoSourceType {
    VIDEO_SOURCE_TYPE_EXTERNAL,
    VIDEO_SOURCE_TYPE_ENCODED_WITH_SIMULCAST
}
