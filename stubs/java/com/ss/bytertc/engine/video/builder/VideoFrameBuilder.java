// Stand-in for the RTC SDK (com.ss.bytertc): the setters both frame builders share.
package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

@SuppressWarnings("unchecked")
abstract class VideoFrameBuilder<B extends VideoFrameBuilder<B>> {
    protected final VideoFrame mFrame = new VideoFrame();

    VideoFrameBuilder(VideoPixelFormat format) {
        mFrame.pixelFormat = format;
    }

    public B setWidth(int width) {
        mFrame.width = width;
        return (B) this;
    }

    public B setHeight(int height) {
        mFrame.height = height;
        return (B) this;
    }

    public B setRotation(VideoRotation rotation) {
        mFrame.rotation = rotation;
        return (B) this;
    }

    public B setTimeStampUs(long timeStampUs) {
        mFrame.timeStampUs = timeStampUs;
        return (B) this;
    }

    public B setExternalDataInfo(ByteBuffer data) {
        mFrame.externalDataInfo = data;
        return (B) this;
    }

    public VideoFrame build() {
        return mFrame;
    }
}
