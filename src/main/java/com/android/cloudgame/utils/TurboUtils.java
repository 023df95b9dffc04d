/*
 * Static wrappers over a native library that convert a PNG to JPEG, or rescale a JPEG, between two
 * file paths. Scale, quality and the reserve flag go straight through, and the native call's
 * success flag is returned.
 */
package com.android.cloudgame.utils;

public class TurboUtils {

    static {
        // Runs once when the class is first used, so the native methods are bound before either
        // wrapper calls them.
        System.loadLibrary("turbo_utils");
    }

    public static boolean PngToJpg(final String pngPath, final String jpgPath, final float scale, final int quality, final boolean reserve) {
        return nativePngtoJpg(pngPath, jpgPath, scale, quality, reserve);
    }

    public static boolean ScaleJpg(final String srcPath, final String desPath, final float scale, final int quality, final boolean reserve) {
        return nativeScaleJpg(srcPath, desPath, scale, quality, reserve);
    }

    private static native boolean nativePngtoJpg(final String pngPath, final String jpgPath, final float scale, final int quality, final boolean reserve);

    private static native boolean nativeScaleJpg(final String srcPath, final String desPath, final float scale, final int quality, final boolean reserve);
}
