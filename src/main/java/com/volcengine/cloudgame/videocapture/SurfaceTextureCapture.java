/*
 * Captures the screen into an OpenGL OES texture and hands each frame to a FrameAvailableListener.
 * The constructor starts a handler thread and, blocking on it, creates the GL context and texture.
 * init then builds a SurfaceControl virtual display whose surface is a SurfaceTexture on that
 * texture, with frame callbacks on the same thread. Each new frame updates the texture and pushes
 * a GameVideoFrame, and a delayed refresh re-pushes the last texture every 50 ms while no frame
 * arrives. start and stop only gate pushing, changeOversize rebuilds the display on the handler
 * thread, and destory releases everything before quitting the thread.
 */
package com.volcengine.cloudgame.videocapture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;

import com.volcengine.cloudgame.cgengine.FrameAvailableListener;
import com.volcengine.cloudgame.cgengine.HWDeviceContext;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.log.MonitorHelper;
import com.volcengine.cloudgame.utils.Device;
import com.volcengine.cloudgame.utils.ScreenInfo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SurfaceTextureCapture implements FrameCapture {

    /**
     * Volatile because start and stop write it from the caller's thread while pushVideoFrame reads
     * it on the handler thread.
     */
    private volatile boolean mIsRecordStarted = false;
    private IBinder mDisplay;
    private Surface mInputSurface = null;
    private Thread mImageProcessThread = null;
    private Context mContext;
    private FrameAvailableListener frameAvailableListener;
    private FrameInfoManager.FrameStatistics rtcFrameStatistics;
    private long captureStart = System.currentTimeMillis();
    private OpenGLUtils mOpengGlUtils;
    private int mTxtureIDOES;
    private SurfaceTexture mSurfaceTexture;

    private int mWidth;
    private int mHeight;
    private int mRotation = 0;
    /**
     * One buffer is refilled on every push, and each frame's transform field points at this same
     * array.
     */
    private float[] mMatrix = new float[16];
    /**
     * Coalesces rotation requests: several changeOversize calls before the runnable runs cause one
     * rebuild, since getAndSet clears the flag.
     */
    private final AtomicBoolean mRotationChanged = new AtomicBoolean();
    private Device mDevice;
    /**
     * Delay in milliseconds before the last texture is pushed again when no new frame has arrived.
     */
    private static long UPDATE_SCREEN_PERIOD = 50;
    /**
     * Registered in init with mRtcHandler, so it runs on the handler thread where the GL context
     * is current, which updateTexImage needs.
     */
    private SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            captureStart = System.currentTimeMillis();
            try {
                surfaceTexture.updateTexImage();
            } catch (Exception ignored) {
            }
            pushVideoFrame(0);
            // Removing before reposting restarts the 50 ms timer. Without it, every frame would
            // start another self-reposting refresh chain.
            mRtcHandler.removeCallbacks(mRefreshRunnable);
            mRtcHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);
        }

    };

    /**
     * Frames are dropped until start has been called and a listener is set. All shown callers pass
     * type 0, which is forwarded unchanged.
     */
    private void pushVideoFrame(long type) {
        if (frameAvailableListener != null && mIsRecordStarted) {
            GameVideoFrame rtcFrame = new GameVideoFrame();
            rtcFrame.stride = mWidth;
            rtcFrame.width = mWidth;
            rtcFrame.height = mHeight;
            rtcFrame.format = GameVideoFrame.PixelFormat.TEXTURE_OES;
            rtcFrame.rotation = getRotation(mRotation);
            rtcFrame.eglContext14 = mOpengGlUtils.getEGLContext();
            // Milliseconds times nanoseconds per millisecond, so 1,000 ms becomes 1,000,000,000
            // ns.
            rtcFrame.timestamp = System.currentTimeMillis() * TimeUnit.MILLISECONDS.toNanos(1);
            mSurfaceTexture.getTransformMatrix(mMatrix);
            rtcFrame.transform = mMatrix;
            rtcFrame.textureId = mTxtureIDOES;
            frameAvailableListener.onFrameAvailable(rtcFrame, type, 0);
        }
    }

    // Re-pushes the current texture periodically while no new frames arrive
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            pushVideoFrame(0);
            mRtcHandler.postDelayed(this, UPDATE_SCREEN_PERIOD);
        }
    };

    /**
     * Maps rotation index 0–3 to degrees with quarter-turns 1 and 3 swapped: 1 gives 270, 3 gives
     * 90, and any other value gives 0.
     */
    private int getRotation(int rotation) {
        switch (rotation) {
            case 0:
                return 0;
            case 1:
                return 270;
            case 2:
                return 180;
            case 3:
                return 90;
            default:
                return 0;
        }
    }

    private final HandlerThread mRtcHandlerThread;
    private RtcHandler mRtcHandler;

    public SurfaceTextureCapture(){
        // Priority -10 is an Android thread priority above the default 0.
        mRtcHandlerThread = new HandlerThread("TextureCaptureThread", -10);
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
        // Blocks until the texture exists, so mTxtureIDOES is valid before init wraps it in a
        // SurfaceTexture.
        initGL();
        Logger.i("ByteStreamingSDK", "SurfaceTextureCapture textureid " + mTxtureIDOES);
    }

    /**
     * The context is made current on the handler thread because texture updates and texture
     * deletion later run on that thread.
     */
    private void initGL() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                mOpengGlUtils = new OpenGLUtils(2);
                mOpengGlUtils.makeCurrent();
                mTxtureIDOES = OpenGLUtils.createTextureOES();

            }
        });
        blockingRunnable.postAndWait(mRtcHandler, 0);

    }

    private static IBinder createDisplay() {
        return SurfaceControl.createDisplay("CloudGameJavaImageReader", true);
    }

    /**
     * Surface, projection and layer stack are set in one transaction so they apply together, and
     * finally closes it even if a call throws.
     */
    private static void setDisplaySurface(
            IBinder display, Surface surface, int orientation, Rect deviceRect, Rect displayRect, int layerStack) {
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl.setDisplayProjection(display, orientation, deviceRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, layerStack);
        } finally {
            SurfaceControl.closeTransaction();
        }
    }

    private static void destroyDisplay(IBinder display) {
        SurfaceControl.destroyDisplay(display);
    }

    @Override
    public void getHwContext(HWDeviceContext ctx) {
        // A null context is ignored rather than filled.
        if (ctx != null) {
            ctx.eglCtx = mOpengGlUtils.getEGLContext();
        }
    }

    @Override
    public boolean init(Context context, FrameAvailableListener listener, Device device) {
        mContext = context;
        frameAvailableListener = listener;
        mDevice = device;

        ScreenInfo screenInfo = device.getScreenInfo();
        Rect deviceRect = screenInfo.getContentRect();
        Rect videoRect = screenInfo.getVideoSize().toRect();
        Rect unlockedVideoRect = screenInfo.getUnlockedVideoSize().toRect();
        int orientation = screenInfo.getVideoRotation();
        int layerStack = device.getLayerStack();
        mWidth = videoRect.width();
        mHeight = videoRect.height();
        mRotation = orientation;
        try {
            mDisplay = createDisplay();
            mSurfaceTexture = new SurfaceTexture(mTxtureIDOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener,mRtcHandler);
            // The buffer uses the video size, while the projection below maps the content rect
            // onto the unlocked video rect.
            mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
            mInputSurface = new Surface(mSurfaceTexture);

            if (mDisplay == null || mInputSurface == null) {
                Logger.i("ByteStreamingSDK", "input surface " + mInputSurface + " display " + mDisplay);
                MonitorHelper.reportSdkError("error", "error input surface " + mInputSurface + " display " + mDisplay);
                return false;
            }

            Logger.i("ByteStreamingSDK", "input surface " + mInputSurface + " mDisplay:" + mDisplay + " rotation:" + mRotation + " width:" + mWidth + " height:" + mHeight);
            setDisplaySurface(mDisplay, mInputSurface, orientation, deviceRect, unlockedVideoRect, layerStack);
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");
        } catch (Exception e) {
            // Clears the started flag so no frame is pushed after a failed init.
            stop();
            Logger.i("ByteStreamingSDK", "Exception: " + e.toString());
            e.printStackTrace();
            MonitorHelper.reportSdkError("error", "Exception: SurfaceTextureCapture init");
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        mIsRecordStarted = true;
    }

    @Override
    public void stop() {
        mIsRecordStarted = false;
    }

    @Override
    public void changeOversize(int w, int h, int rotation) {
        Logger.i("ByteStreamingSDK", "onRotationChanged " + rotation);
        mRotationChanged.set(true);
        mRtcHandler.post(mChangeRotationRunnable);
    }

    /**
     * Runs on the handler thread, so it is serialized with frame callbacks and the display is
     * never swapped mid-push.
     */
    private Runnable mChangeRotationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRotationChanged.getAndSet(false)) {
                destroyDisplay(mDisplay);

                mDisplay = createDisplay();

                ScreenInfo screenInfo = mDevice.getScreenInfo();
                Rect contentRect = screenInfo.getContentRect();
                Rect videoRect = screenInfo.getVideoSize().toRect();
                Rect unlockedVideoRect = screenInfo.getUnlockedVideoSize().toRect();
                int videoRotation = screenInfo.getVideoRotation();
                int layerStack = mDevice.getLayerStack();

                // 带入的应为 unlockVideoRect，而非 video_rect
                setDisplaySurface(mDisplay, mInputSurface, videoRotation, contentRect, unlockedVideoRect, layerStack);
                // Set after the display is rebuilt, so frames pushed from then on carry the new
                // rotation.
                mRotation = videoRotation;
                Logger.i("ByteStreamingSDK", "mRotation " + mRotation);
            }
        }
    };

    @Override
    public void destory() {
        Logger.i("ByteStreamingSDK", "SurfaceTextureCapture destory display:" + mDisplay + " surface:" + mInputSurface);
        if (null != mDisplay) {
            destroyDisplay(mDisplay);
        }
        if (null != mInputSurface) {
            mInputSurface.release();
        }

        if (null != mImageProcessThread) {
            mImageProcessThread.interrupt();
        }

        if (null != mSurfaceTexture) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        // A value above 0 means initGL created a texture, since 0 is never a valid GL texture
        // name.
        if (mTxtureIDOES > 0) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.i("ByteStreamingSDK", "release opengl " + mTxtureIDOES);
                    OpenGLUtils.deleteTexture(mTxtureIDOES);
                    mOpengGlUtils.release();
                }
            });

            blockingRunnable.postAndWait(mRtcHandler, 0);
        }

        if (mRtcHandlerThread != null) {
            // quitSafely delivers messages already due and discards later ones, such as a pending
            // delayed refresh.
            mRtcHandlerThread.quitSafely();
        }
    }

    /**
     * Adds no behaviour of its own; it only binds posted work to the capture thread's looper.
     */
    private class RtcHandler extends Handler {

        public RtcHandler(Looper looper) {
            super(looper);
        }

    }
}
