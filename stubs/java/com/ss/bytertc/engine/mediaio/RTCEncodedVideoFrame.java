// Stand-in for the RTC SDK (com.ss.bytertc): an encoded video frame.
package com.ss.bytertc.engine.mediaio;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

public class RTCEncodedVideoFrame {
    public final ByteBuffer buffer;
    public final long timestampUs;
    public final long timestampDtsUs;
    public final int width;
    public final int height;
    public final VideoCodecType codecType;
    public final VideoPictureType pictureType;
    public final VideoRotation rotation;

    public RTCEncodedVideoFrame(ByteBuffer buffer, long timestampUs, long timestampDtsUs, int width, int height,
                                VideoCodecType codecType, VideoPictureType pictureType, VideoRotation rotation) {
        this.buffer = buffer;
        this.timestampUs = timestampUs;
        this.timestampDtsUs = timestampDtsUs;
        this.width = width;
        this.height = height;
        this.codecType = codecType;
        this.pictureType = pictureType;
        this.rotation = rotation;
    }
}
