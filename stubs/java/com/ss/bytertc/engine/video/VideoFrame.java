// Stand-in for the RTC SDK (com.ss.bytertc): a raw video frame, in CPU planes or a GL texture (made by the builders).
package com.ss.bytertc.engine.video;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

public class VideoFrame {
    public VideoPixelFormat pixelFormat;
    public int width;
    public int height;
    public VideoRotation rotation;
    public long timeStampUs;
    public ByteBuffer externalDataInfo;
    public final ByteBuffer[] planeData = new ByteBuffer[3];
    public final int[] planeStride = new int[3];
    public Runnable releaseCallback;
    public EGLContext eglContext;
    public int textureId;
    public float[] textureMatrix;
    public long glSync;

    public long getGLSync() {
        return glSync;
    }

    public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
