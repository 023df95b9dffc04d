/*
 * Connects a native frame-capture library to a Java listener through one lazily created instance,
 * which owns a handler thread called the push-frame thread. init, start, stop and release post
 * their native calls to that thread's handler, so those calls and frame pickup share one thread.
 * The native side signals new frames through postEventFromNative. Each signal makes the handler
 * ask native code to fill the shared GameVideoFrame, then stamp its time and rotation and hand it
 * to the listener. release quits the thread, and a later init builds a new one.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.volcengine.cloudgame.cgengine.FrameAvailableListener;
import com.volcengine.cloudgame.cgengine.HWDeviceContext;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.utils.Device;
import com.volcengine.cloudgame.utils.ScreenUtils;
import com.volcengine.cloudgame.videocapture.BlockingRunnable;
import com.volcengine.cloudgame.videocapture.FrameCapture;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

/**
 * Lint annotation saying the class is meant for API 21 and above; it adds no runtime check.
 */
@TargetApi(21)
public class FrameCaptureNative implements FrameCapture {
    private static final String TAG = "FrameCaptureNative";

    private Context mContext;
    /**
     * One frame object is reused for every frame, so whatever the listener keeps from it can be
     * overwritten by the next message.
     */
    private GameVideoFrame mGameFrame = new GameVideoFrame();
    private boolean mIsEnableRotation = false;
    /**
     * When rotation is enabled, this flag picks a fixed 270 degrees instead of the current screen
     * rotation; when rotation is disabled the frame rotation is 0 either way.
     */
    private boolean mIsFixedRotation;
    private FrameAvailableListener mFrameAvailableListener;
    /**
     * volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile FrameCaptureNative mInstance;
    private HandlerThread mPushFrameThread = new HandlerThread("pushFrameThread");
    private Handler mHandler;

    private FrameCaptureNative() {
        mPushFrameThread.start();
        mHandler = new Handler(mPushFrameThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A false return means native code had no new image, so nothing is stamped or
                // delivered for this message.
                if (nativeUpdateImage(mGameFrame)) {
                    // Milliseconds times 1000 gives microseconds, e.g. 1234 ms becomes 1,234,000.
                    mGameFrame.timestamp = System.currentTimeMillis() * 1000;
                    if (mIsFixedRotation) {
                        mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                    } else {
                        mGameFrame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                    }
                    // The listener is the one stored by init; the two trailing arguments are
                    // always passed as 0.
                    mFrameAvailableListener.onFrameAvailable(mGameFrame, 0, 0);
                }
            }
        };
    }

    static {
        // Loads the frame_capture library when the class initializes, before any native method
        // here can run.
        System.loadLibrary("frame_capture");
    }

    public static FrameCaptureNative getInstance() {
        if (null == mInstance) {
            synchronized (FrameCaptureNative.class) {
                if (null == mInstance) {
                    mInstance = new FrameCaptureNative();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private with no Java caller in this class, so it is reached from native code; it only queues
     * an empty message, moving frame pickup onto the push-frame thread. Send failures are logged,
     * not thrown.
     */
    private void postEventFromNative() {
        try {
            mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            Logger.e(TAG, "postEventFromNative " + e.toString());
        }
    }


    public boolean init(Context context, FrameAvailableListener frameAvailableListener, Device device) {
        mContext = context;
        mFrameAvailableListener = frameAvailableListener;
        // The thread is null only after release, so this rebuilds the same handler logic as the
        // constructor.
        if (mPushFrameThread == null) {
            Logger.i(TAG, "will start push frame thread");
            mPushFrameThread = new HandlerThread("pushFrameThread");
            mPushFrameThread.start();
            mHandler = new Handler(mPushFrameThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (nativeUpdateImage(mGameFrame)) {
                        mGameFrame.timestamp = System.currentTimeMillis() * 1000;
                        if (mIsFixedRotation) {
                            mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                        } else {
                            mGameFrame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                        }
                        mFrameAvailableListener.onFrameAvailable(mGameFrame, 0, 0);
                    }
                }
            };
        }
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeInit();
            }}
        );
        // nativeInit is posted to mHandler, so it runs on the push-frame thread like the other
        // native lifecycle calls.
        blockingRunnable.postAndWait(mHandler, 0);
        // Returns true on every path.
        return true;
    }

    public void start() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeStart();
            }}
        );
        blockingRunnable.postAndWait(mHandler, 0);
    }

    public void getHwContext(HWDeviceContext hwDeviceContext) {
        if(hwDeviceContext != null) {
            // Unlike the lifecycle calls, this native query runs on the caller's thread; a null
            // argument is ignored.
            hwDeviceContext.cuCtx = nativeGetContext();
        }
    }

    public void stop() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeStop();
            }}
        );
        blockingRunnable.postAndWait(mHandler, 0);
    }

    public native void nativeInit();

    public native void nativeStart();

    public native void nativeStop();

    public native long nativeGetContext();

    public native boolean nativeUpdateImage(GameVideoFrame gameFrame);

    public native void nativeEnableRotation(boolean enable);

    public native void nativeChangeOversize(int w, int h, int t);

    public native boolean nationUpdateResolution(int width, int height);

    public native void nativeRelease();

    public native boolean nativeIsBlackFrame(GameVideoFrame frame);

    @Override
    public void destory() {
    }

    @Override
    public void changeOversize(int w, int h, int t) {
        int width = w;
        int height = h;
        // If either dimension is 0, both are replaced, e.g. (0, 1080) becomes the override size's
        // x and y.
        if (0 == width || 0 == height) {
            width = ScreenUtils.getOverrideSize().x;
            height = ScreenUtils.getOverrideSize().y;
        }
        nativeChangeOversize(width, height, t);
    }

    /**
     * Native release runs first, while the thread is still alive to handle it; quitSafely then
     * lets already-due messages finish before the looper exits.
     */
    public void release() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeRelease();
            }}
        );
        blockingRunnable.postAndWait(mHandler, 0);
        if(mPushFrameThread != null) {
            Logger.i(TAG, "will quit push frame thread");
            mPushFrameThread.quitSafely();
            mPushFrameThread = null;
        }
    }
}
