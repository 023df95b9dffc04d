/*
 * Static wrappers that call hidden android.view.SurfaceControl display methods by reflection, each
 * looked up with its exact parameter types. A failed lookup or call is logged and yields null, so
 * createDisplay returns null and the setters do nothing.
 */
package com.volcengine.cloudgame.videocapture;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import com.volcengine.cloudgame.cgengine.Logger;

/**
 * The hidden static display calls of android.view.SurfaceControl, by reflection. Failures are logged.
 */
public class SurfaceControl {
    private static final String TAG = "SurfaceControl";

    public static IBinder createDisplay(String name, boolean secure) {
        // The boolean.class type matches the primitive parameter; invoke unboxes the boxed secure
        // flag.
        return (IBinder) call("createDisplay", new Class<?>[]{String.class, boolean.class}, name, secure);
    }

    public static void destroyDisplay(IBinder display) {
        call("destroyDisplay", new Class<?>[]{IBinder.class}, display);
    }

    public static void openTransaction() {
        call("openTransaction", new Class<?>[0]);
    }

    public static void closeTransaction() {
        call("closeTransaction", new Class<?>[0]);
    }

    public static void setDisplaySurface(IBinder display, Surface surface) {
        call("setDisplaySurface", new Class<?>[]{IBinder.class, Surface.class}, display, surface);
    }

    public static void setDisplayProjection(IBinder display, int orientation, Rect layerStackRect, Rect displayRect) {
        // orientation is a Surface.ROTATION_* value; layerStackRect is the source area of the
        // layer stack, and displayRect is where it is placed on the display's surface.
        call("setDisplayProjection", new Class<?>[]{IBinder.class, int.class, Rect.class, Rect.class},
                display, orientation, layerStackRect, displayRect);
    }

    public static void setDisplayLayerStack(IBinder display, int layerStack) {
        call("setDisplayLayerStack", new Class<?>[]{IBinder.class, int.class}, display, layerStack);
    }

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            // getMethod runs on every call; no Method is cached.
            return android.view.SurfaceControl.class.getMethod(name, types).invoke(null, args);
        } catch (Exception e) {
            Logger.e(TAG, name + " failed: " + e);
            return null;
        }
    }
}
