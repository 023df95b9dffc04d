package com.volcengine.cloudgame.videocapture;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import com.volcengine.cloudgame.cgengine.Logger;

import java.lang.reflect.Method;

/**
 * The hidden display calls of the platform it runs on, by reflection. Up to Android 13 they are
 * static in android.view.SurfaceControl; later ones create displays in the system server's
 * DisplayControl and set them up in a SurfaceControl.Transaction. Failures are logged.
 */
public class SurfaceControl {
    private static final String TAG = "SurfaceControl";
    private static Class<?> sDisplayControl;
    // Collects the settings made between openTransaction and closeTransaction where they are no longer static.
    private static android.view.SurfaceControl.Transaction sTransaction;

    public static IBinder createDisplay(String name, boolean secure) {
        try {
            return (IBinder) displayMethod("createDisplay", "createVirtualDisplay", String.class, boolean.class).invoke(null, name, secure);
        } catch (Exception | LinkageError e) {
            Logger.e(TAG, "createDisplay failed: " + e);
            return null;
        }
    }

    public static void destroyDisplay(IBinder display) {
        try {
            displayMethod("destroyDisplay", "destroyVirtualDisplay", IBinder.class).invoke(null, display);
        } catch (Exception | LinkageError e) {
            Logger.e(TAG, "destroyDisplay failed: " + e);
        }
    }

    public static void openTransaction() {
        call("openTransaction", new Class<?>[0]);
    }

    public static synchronized void closeTransaction() {
        if (sTransaction != null) {
            sTransaction.apply();
            sTransaction = null;
        }
        call("closeTransaction", new Class<?>[0]);
    }

    public static void setDisplaySurface(IBinder display, Surface surface) {
        call("setDisplaySurface", new Class<?>[]{IBinder.class, Surface.class}, display, surface);
    }

    public static void setDisplayProjection(IBinder display, int orientation, Rect layerStackRect, Rect displayRect) {
        call("setDisplayProjection", new Class<?>[]{IBinder.class, int.class, Rect.class, Rect.class},
                display, orientation, layerStackRect, displayRect);
    }

    public static void setDisplayLayerStack(IBinder display, int layerStack) {
        call("setDisplayLayerStack", new Class<?>[]{IBinder.class, int.class}, display, layerStack);
    }

    /**
     * Calls the static SurfaceControl method, or the Transaction one where only that exists.
     */
    private static synchronized void call(String name, Class<?>[] types, Object... args) {
        try {
            try {
                android.view.SurfaceControl.class.getMethod(name, types).invoke(null, args);
            } catch (NoSuchMethodException e) {
                if (sTransaction == null) {
                    sTransaction = new android.view.SurfaceControl.Transaction();
                }
                android.view.SurfaceControl.Transaction.class.getMethod(name, types).invoke(sTransaction, args);
            }
        } catch (Exception e) {
            Logger.e(TAG, name + " failed: " + e);
        }
    }

    private static Method displayMethod(String name, String displayControlName, Class<?>... types) throws Exception {
        try {
            return android.view.SurfaceControl.class.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return displayControl().getMethod(displayControlName, types);
        }
    }

    /**
     * DisplayControl sits in services.jar, with its natives in libandroid_servers.
     */
    private static synchronized Class<?> displayControl() throws Exception {
        if (sDisplayControl == null) {
            String name = "com.android.server.display.DisplayControl";
            try {
                sDisplayControl = Class.forName(name);
            } catch (ClassNotFoundException e) {
                Class<?> cls = new dalvik.system.PathClassLoader("/system/framework/services.jar",
                        ClassLoader.getSystemClassLoader()).loadClass(name);
                Method load = Runtime.class.getDeclaredMethod("loadLibrary0", Class.class, String.class);
                load.setAccessible(true);
                load.invoke(Runtime.getRuntime(), cls, "android_servers");
                sDisplayControl = cls;
            }
        }
        return sDisplayControl;
    }
}
