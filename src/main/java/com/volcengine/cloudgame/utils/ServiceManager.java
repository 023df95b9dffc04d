/*
 * Looks up hidden system services through android.os.ServiceManager and their AIDL
 * Stub.asInterface, and wraps the window service so callers can issue IWindowManager calls by
 * name. getWindowManager builds the wrapper once. WindowManager.call matches methods by name and
 * argument count and fills in the default display id where the platform's method takes one. Every
 * failure is logged and turns into null, which each wrapper method maps to its default.
 */
package com.volcengine.cloudgame.utils;

import android.graphics.Point;
import android.os.IBinder;
import android.view.Display;

import com.volcengine.cloudgame.cgengine.Logger;

import java.lang.reflect.Method;

/**
 * Reaches hidden system services by reflection on android.os.ServiceManager. A service that cannot
 * be found leaves its wrapper without a target: sizes stay 0 and getters return defaults.
 */
public class ServiceManager {
    private static final String TAG = "ServiceManager";
    private WindowManager mWindowManager;

    public synchronized WindowManager getWindowManager() {
        // The wrapper is cached even when the lookup failed, so a missing service is not looked up
        // again and every later call does nothing.
        if (mWindowManager == null) {
            mWindowManager = new WindowManager(getService("window", "android.view.IWindowManager"));
        }
        return mWindowManager;
    }

    private static Object getService(String name, String type) {
        try {
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, name);
            // Stub.asInterface turns the raw binder into the IWindowManager proxy whose methods
            // call() finds by reflection.
            return Class.forName(type + "$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (Exception e) {
            Logger.e(TAG, "getService " + name + " failed: " + e);
            return null;
        }
    }

    /**
     * IWindowManager calls. Newer platforms take the display id first; a method with one more
     * parameter than given is called for the default display.
     */
    public static class WindowManager {
        private final Object mManager;

        WindowManager(Object manager) {
            mManager = manager;
        }

        private Object call(String name, Object... args) {
            if (mManager == null) {
                return null;
            }
            try {
                // The variant with a leading display id is tried first. For example,
                // getInitialDisplaySize(size) calls a two-parameter method as (0, size) if there
                // is one, else the one-parameter method as (size).
                for (int extra = 1; extra >= 0; extra--) {
                    for (Method method : mManager.getClass().getMethods()) {
                        // Only the name and parameter count are compared, so the first overload
                        // with that count in getMethods order is taken.
                        if (method.getName().equals(name) && method.getParameterTypes().length == args.length + extra) {
                            Object[] all = new Object[args.length + extra];
                            System.arraycopy(args, 0, all, extra, args.length);
                            if (extra == 1) {
                                all[0] = Display.DEFAULT_DISPLAY;
                            }
                            return method.invoke(mManager, all);
                        }
                    }
                }
                Logger.e(TAG, "no method " + name);
            } catch (Exception e) {
                Logger.e(TAG, name + " failed: " + e);
            }
            return null;
        }

        public void getInitialDisplaySize(Point size) {
            // The service writes the size into the given Point; on failure the Point keeps what it
            // held.
            call("getInitialDisplaySize", size);
        }

        public void getBaseDisplaySize(Point size) {
            call("getBaseDisplaySize", size);
        }

        public void clearForcedDisplaySize() {
            call("clearForcedDisplaySize");
        }

        public int getBaseDisplayDensity() {
            Object density = call("getBaseDisplayDensity");
            // Unboxed from the reflective result; 0 when the call gave nothing back.
            return density != null ? (Integer) density : 0;
        }

        public void setForcedDisplayDensityForUser(int density, int userId) {
            call("setForcedDisplayDensityForUser", density, userId);
        }

        /**
         * 1 (the platform default) when the call fails.
         */
        public float getAnimationScale(int which) {
            Object scale = call("getAnimationScale", which);
            return scale != null ? (Float) scale : 1f;
        }

        public void setAnimationScale(int which, float scale) {
            call("setAnimationScale", which, scale);
        }
    }
}
