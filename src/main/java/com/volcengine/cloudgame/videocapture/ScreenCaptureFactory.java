/*
 * Chooses a FrameCapture implementation. It starts from the debug.capture.type system property,
 * falls back to the YUV conversion capture when that value is out of range, and lets a positive
 * argument override both.
 */
package com.volcengine.cloudgame.videocapture;

import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.cgengine.NativeEngine.FrameCaptureNative;
import com.volcengine.cloudgame.utils.SystemUtils;

public class ScreenCaptureFactory {

    public static final int TYPE_MIN = 1;
    public static final int TYPE_SURFACE_TEXTURE = 1;
    public static final int TYPE_SURFACE_TEXTURE_TO_YUV = 2;
    public static final int TYPE_NATIVE_CAPTURE = 3;
    public static final int TYPE_MAX = 4;

    public static FrameCapture getFrameCapture(int ext) {
        String val = SystemUtils.getProperty("debug.capture.type", "0");
        int type = Integer.parseInt(val);
        // For example, the default property value "0" is out of range and becomes type 2.
        // TYPE_MAX, 4, is in range but has no case below, so it also ends up as the YUV capture. A
        // non-numeric property makes parseInt throw.
        if (type < TYPE_MIN || type > TYPE_MAX) {
            type = TYPE_SURFACE_TEXTURE_TO_YUV;
        }
        // Any positive ext wins, even one outside the TYPE range; values with no matching case
        // fall to the default.
        if (ext > 0) {
            type = ext;
        }
        Logger.i("ByteStreamingSDK", "use capture type:" + type);
        switch (type) {
            case TYPE_SURFACE_TEXTURE:
                return new SurfaceTextureCapture();
            case TYPE_SURFACE_TEXTURE_TO_YUV:
                return new SurfaceTextureToYUVCapture();
            case TYPE_NATIVE_CAPTURE:
                // Returns the native engine's shared instance rather than a new object.
                return FrameCaptureNative.getInstance();
            default:
                return new SurfaceTextureToYUVCapture();
        }
    }

}
