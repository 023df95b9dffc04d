// Stand-in for the RTC SDK (com.ss.bytertc): codec of an encoded frame.
package com.ss.bytertc.engine.data;

public enum VideoCodecType {
    VIDEO_CODEC_TYPE_H264,
    VIDEO_CODEC_TYPE_BYTEVC1
}
