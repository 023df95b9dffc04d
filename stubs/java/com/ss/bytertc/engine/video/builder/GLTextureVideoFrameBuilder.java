// Stand-in for the RTC SDK (com.ss.bytertc): builds a frame from a GL texture.
package com.ss.bytertc.engine.video.builder;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;

public class GLTextureVideoFrameBuilder extends VideoFrameBuilder<GLTextureVideoFrameBuilder> {
    public GLTextureVideoFrameBuilder(VideoPixelFormat format) {
        super(format);
    }

    public GLTextureVideoFrameBuilder setEGLContext(EGLContext context) {
        mFrame.eglContext = context;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureID(int textureId) {
        mFrame.textureId = textureId;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureMatrix(float[] matrix) {
        mFrame.textureMatrix = matrix;
        return this;
    }

    public GLTextureVideoFrameBuilder setGLSync(long glSync) {
        mFrame.glSync = glSync;
        return this;
    }
}
