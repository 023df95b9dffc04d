/*
 * Holds the screen geometry for one capture, built from the natural size and a rotation. The video
 * size stays natural, while the content size swaps width and height for rotations 1 and 3.
 */
package com.volcengine.cloudgame.utils;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * What a capture projects: the whole screen as it is drawn now (contentRect, in the current
 * rotation) onto a video that keeps the natural orientation. The projection turns the content by
 * the device rotation, so the video size never changes when the device rotates.
 */
public class ScreenInfo {
    private final Size mVideoSize;
    private final Size mUnlockedVideoSize;
    private final int mDeviceRotation;

    /**
     * @param naturalSize screen size in natural orientation, as ScreenUtils keeps it
     * @param deviceRotation the Surface.ROTATION_* the screen is drawn in
     */
    public ScreenInfo(Point naturalSize, int deviceRotation) {
        mDeviceRotation = deviceRotation;
        mVideoSize = new Size(naturalSize.x, naturalSize.y);
        // Surface rotations run 0..3; an odd one turns the natural size on its side.
        mUnlockedVideoSize = deviceRotation % 2 != 0 ? new Size(naturalSize.y, naturalSize.x) : mVideoSize;
    }

    public Rect getContentRect() {
        // Always at origin 0,0; with rotation 3 on a 1080x1920 screen this is (0, 0, 1920, 1080).
        return mUnlockedVideoSize.toRect();
    }

    /**
     * Size of the video buffer, in natural orientation.
     */
    public Size getVideoSize() {
        return mVideoSize;
    }

    /**
     * The video size before the rotation is applied, i.e. in the orientation of the content.
     */
    public Size getUnlockedVideoSize() {
        return mUnlockedVideoSize;
    }

    /**
     * Rotation the projection applies to bring the content back to natural orientation.
     */
    public int getVideoRotation() {
        // Same value as getDeviceRotation; both hand back the constructor's rotation unchanged.
        return mDeviceRotation;
    }

    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    /**
     * Immutable width and height pair; toString gives for example 1920x1080 for logs.
     */
    public static class Size {
        private final int mWidth;
        private final int mHeight;

        public Size(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public Rect toRect() {
            return new Rect(0, 0, mWidth, mHeight);
        }

        @Override
        public String toString() {
            return mWidth + "x" + mHeight;
        }
    }
}
