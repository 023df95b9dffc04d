/*
 * Keeps a cached copy of the default display's size, always stored as if the device were at
 * rotation 0, along with its current rotation. It also wraps window-manager calls for base size,
 * density and animation scale. The static block fills these caches once when the class first
 * loads. After that, onDisplayChanged refreshes them from the display thread and tells the
 * registered RotationListener only when the rotation value actually changes. The rotation getters
 * turn the cached Surface constant into degrees.
 */
package com.volcengine.cloudgame.utils;

import android.content.Context;
import android.view.Display;
import android.view.Surface;

public class ScreenUtils {
    /**
     * Refreshing this field assigns a new Point instead of mutating the old one, which is why it
     * is volatile.
     */
    private static volatile android.graphics.Point sDisplaySize = new android.graphics.Point();
    private static volatile int sOrientation;
    /**
     * Set once from the window manager's initial display size and never refreshed on rotation.
     */
    private static final android.graphics.Point sPhysicalSize;
    private static RotationListener rotationListener;
    private static final ServiceManager serviceManager = new ServiceManager();

    static {
        Context context = ContextHolder.getContext();
        Display display = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(sDisplaySize);
        // ROTATION_90 and ROTATION_270 are odd, so width and height are swapped back. For example,
        // a real size of 2400x1080 at ROTATION_90 is stored as 1080x2400.
        if (display.getRotation() % 2 != 0) {
            int tmp = sDisplaySize.x;
            sDisplaySize.x = sDisplaySize.y;
            sDisplaySize.y = tmp;
        }
        sOrientation = display.getRotation();

        sPhysicalSize = new android.graphics.Point();
        serviceManager.getWindowManager().getInitialDisplaySize(sPhysicalSize);
        // If the window manager reports a zero dimension, the rotation-corrected display size is
        // used instead.
        if (sPhysicalSize.x == 0 || sPhysicalSize.y == 0) {
            sPhysicalSize.x = sDisplaySize.x;
            sPhysicalSize.y = sDisplaySize.y;
        }
    }

    public synchronized static void setRotationListener(RotationListener listener) {
        ScreenUtils.rotationListener = listener;
    }

    /**
     * Device's display listener calls this, on its own thread, when the default display changes;
     * the listener hears only of a new rotation.
     */
    static void onDisplayChanged(int rotation) {
        // The change check must run before sOrientation is overwritten, otherwise it would always
        // be false.
        boolean rotated = rotation != sOrientation;
        sOrientation = rotation;
        updateWindowSize();
        // The field is read once into a local, so a concurrent setRotationListener cannot null it
        // between the check and the call.
        RotationListener listener = rotationListener;
        if (rotated && listener != null) {
            listener.onRotationChanged(rotation);
        }
    }

    private static void updateWindowSize() {
        // A new Point is assigned rather than the old one mutated, so callers still holding the
        // previous getDisplaySize result keep the old values. It is filled before it is assigned,
        // since the display thread runs this while others read getDisplaySize.
        android.graphics.Point size = new android.graphics.Point();
        Context context = ContextHolder.getContext();
        Display display = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(size);
        if (display.getRotation() % 2 != 0) {
            int tmp = size.x;
            size.x = size.y;
            size.y = tmp;
        }
        sDisplaySize = size;
    }

    public static android.graphics.Point getDisplaySize() {
        return sDisplaySize;
    }

    public static int getScreenRatio() {
        // Returns height divided by width, times ten, rounded. For example, 1080x2400 gives
        // 24000/1080 = 22.2, which rounds to 22.
        return (int) Math.rint((float) (sDisplaySize.y * 10) / sDisplaySize.x);
    }

    public synchronized static int getRotation() {
        // Degrees run opposite to the Surface constant for quarter turns: ROTATION_90 maps to 270
        // and ROTATION_270 maps to 90. Any unrecognised value gives 0.
        switch (sOrientation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 90;
            default:
                break;
        }
        return 0;
    }

    public synchronized static int getRtcRotation() {
        // Reduces rotation to two values: 0 for ROTATION_0 and ROTATION_180, and 270 for
        // ROTATION_90 and ROTATION_270.
        switch (sOrientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return 0;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return 270;
            default:
                break;
        }
        return 0;
    }

    public static int getOrientation() {
        return sOrientation;
    }

    public static boolean isDeviceRotated() {
        return sOrientation == Surface.ROTATION_90 || sOrientation == Surface.ROTATION_270;
    }

    /**
     * Returns a new Point on each call, filled by the window manager's base display size.
     */
    public static android.graphics.Point getOverrideSize() {
        android.graphics.Point initialSize = new android.graphics.Point();
        serviceManager.getWindowManager().getBaseDisplaySize(initialSize);
        return initialSize;
    }

    public static void clearDisplaySize() {
        serviceManager.getWindowManager().clearForcedDisplaySize();
    }

    public static android.graphics.Point getPhysicalSize() {
        return sPhysicalSize;
    }

    public static int getDisplayDensity() {
        return serviceManager.getWindowManager().getBaseDisplayDensity();
    }

    public static void setDisplayDensity(int density) {
        // -2 is the current user
        serviceManager.getWindowManager().setForcedDisplayDensityForUser(density, -2);
    }

    public static float getAnimationScale(int which) {
        return serviceManager.getWindowManager().getAnimationScale(which);
    }

    public static void setAnimationScale(int which, float scale) {
        serviceManager.getWindowManager().setAnimationScale(which, scale);
    }

    /**
     * Receives the raw Surface.ROTATION_* value, not degrees.
     */
    public interface RotationListener {
        void onRotationChanged(int rotation);
    }
}
