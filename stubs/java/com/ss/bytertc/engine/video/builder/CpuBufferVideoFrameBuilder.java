// Stand-in for the RTC SDK (com.ss.bytertc): builds a frame from CPU planes.
package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;

import java.nio.ByteBuffer;

public class CpuBufferVideoFrameBuilder extends VideoFrameBuilder<CpuBufferVideoFrameBuilder> {
    public CpuBufferVideoFrameBuilder(VideoPixelFormat format) {
        super(format);
    }

    public CpuBufferVideoFrameBuilder setPlaneData(int plane, ByteBuffer data) {
        mFrame.planeData[plane] = data;
        return this;
    }

    public CpuBufferVideoFrameBuilder setPlaneStride(int plane, int stride) {
        mFrame.planeStride[plane] = stride;
        return this;
    }

    public CpuBufferVideoFrameBuilder setReleaseCallback(Runnable callback) {
        mFrame.releaseCallback = callback;
        return this;
    }
}
