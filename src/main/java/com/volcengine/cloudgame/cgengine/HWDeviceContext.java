/*
 * Carries the capturer's GPU context so the engine can share its hardware resources. Which field
 * is used depends on the capture path.
 */
package com.volcengine.cloudgame.cgengine;

import android.opengl.EGLContext;

/**
 * The capturer's hardware context the engine shares: the EGL context (SurfaceTexture capture,
 * RTC engine) or the CUDA context (native capture, native engine).
 */
public class HWDeviceContext {
    public EGLContext eglCtx;
    /**
     * A native handle held as a long, 0 until it is set.
     */
    public long cuCtx;
}
