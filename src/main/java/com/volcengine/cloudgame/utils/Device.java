/*
 * Watches the default display for rotation changes and forwards each new rotation to ScreenUtils,
 * which also holds the RotationListener and supplies the size and orientation behind
 * getScreenInfo. The watching runs on a dedicated HandlerThread. The constructor starts that
 * thread and registers the listener, so release must be called once to unregister it and stop the
 * thread. getLayerStack reads a hidden Display method by reflection.
 */
package com.volcengine.cloudgame.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;

import com.volcengine.cloudgame.cgengine.Logger;

/**
 * The device screen the captures project. It watches the default display on its own thread; a
 * rotation updates ScreenUtils and reaches the RotationListener set here.
 */
public class Device {
    private static final String TAG = "Device";
    private final HandlerThread mDisplayThread = new HandlerThread("DisplayListenerThread");
    private final DisplayManager mDisplayManager;

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Every change of any display lands here; only a change on the default display with a
            // live Display object is passed on, as that display's current rotation.
            Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (displayId == Display.DEFAULT_DISPLAY && display != null) {
                ScreenUtils.onDisplayChanged(display.getRotation());
            }
        }
    };

    public Device() {
        mDisplayManager = (DisplayManager) ContextHolder.getContext().getSystemService(Context.DISPLAY_SERVICE);
        mDisplayThread.start();
        // The handler ties the callbacks to mDisplayThread, so onDisplayChanged, and through it
        // the rotation listener, runs there and not on the caller's thread.
        mDisplayManager.registerDisplayListener(mDisplayListener, new Handler(mDisplayThread.getLooper()));
    }

    public ScreenInfo getScreenInfo() {
        return new ScreenInfo(ScreenUtils.getDisplaySize(), ScreenUtils.getOrientation());
    }

    /**
     * Layer stack of the default display, 0 when the platform does not tell it.
     */
    public int getLayerStack() {
        try {
            // A null default display makes invoke throw, which also ends in 0.
            return (Integer) Display.class.getMethod("getLayerStack").invoke(mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY));
        } catch (Exception e) {
            Logger.e(TAG, "getLayerStack failed: " + e);
            return 0;
        }
    }

    /**
     * The listener is called on the display thread with the new Surface.ROTATION_* value.
     */
    public void setRotationListener(ScreenUtils.RotationListener listener) {
        ScreenUtils.setRotationListener(listener);
    }

    public void release() {
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        // quitSafely lets callbacks already queued run before the looper stops.
        mDisplayThread.quitSafely();
    }
}
