/*
 * Mirrors a display layer stack into a virtual display whose surface feeds a SurfaceTexture,
 * converts each frame to NV12 or I420 bytes, and hands them to a FrameAvailableListener. The
 * constructor starts a handler thread that owns the GL context, and all GL work runs there: setup,
 * frame conversion, rotation changes and converter re-inits. Converted frames go into a bounded
 * queue. A separate push thread drains that queue and calls the listener. Call init first, then
 * start to enable conversion, stop to pause it, and destory to tear everything down.
 */
package com.volcengine.cloudgame.videocapture;

import android.annotation.TargetApi;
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
import com.volcengine.cloudgame.utils.Device;
import com.volcengine.cloudgame.utils.ScreenInfo;
import com.volcengine.cloudgame.utils.ScreenUtils;
import com.volcengine.cloudgame.utils.TextureToYUV;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(21)
public class SurfaceTextureToYUVCapture implements FrameCapture {
  /**
   * This thread owns the GL context, and posting work to it keeps GL calls in order. The value -10
   * is an Android thread priority, where lower values mean higher priority.
   */
  private final HandlerThread mRtcHandlerThread =
      new HandlerThread("RenderTextureCaptureThread", -10);
  private RtcHandler mRtcHandler;
  private IBinder mDisplay; // 虚拟显示器
  private Surface mInputSurface = null;
  private FrameAvailableListener frameAvailableListener;
  private boolean mIsEnableRotation = true;
  /**
   * Gates conversion in the frame callback. start and stop write it from other threads, so it is
   * volatile.
   */
  private volatile boolean mIsRecordStarted = false;

  private final GameVideoFrame frame = new GameVideoFrame();


  private volatile boolean mIsImageProcessStarted = false;  // keeps the push thread running
  private Thread mImageProcessThread = null;

  private FrameInfoManager.FrameStatistics imageReaderFrameStatistics;
  private FrameInfoManager.FrameStatistics rtcFrameStatistics;

  /**
   * Up to six converted frames can wait for the push thread. The FrameInfo pool has the same size,
   * so buffers can be reused instead of reallocated.
   */
  private final int i420BufferSize = 6;
  private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue =
      new LinkedBlockingDeque<>(i420BufferSize);
  private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);
  /**
   * The frame last given to the listener. Its buffer returns to the pool only when the next frame
   * is delivered, so its data stays intact until then.
   */
  private FrameInfoManager.FrameInfo lastVideoFrame = null;

  private OpenGLUtils mOpengGlUtils;
  private int mTxtureIDOES;
  private SurfaceTexture mSurfaceTexture;
  private Object mDisplayLock = new Object();  // use for rotation change
  private TextureToYUV mTextureToYUV;
  private Context context;

  /**
   * Row stride returned by InitContext. The buffer size is based on the stride, not the width.
   */
  private int mStride = 0;
  private int mTargetWidth = 0;
  private int mTargetHeight = 0;
  /**
   * Rotation index from ScreenInfo; getRotation turns it into degrees for each frame.
   */
  private int mRotation = 0;
  /**
   * A value of 1 selects NV12 and any other value I420. The same value is passed to InitContext.
   */
  private int mFormat = 1;

  private boolean mInited = false;
  private int mCropMode = 0;

  public SurfaceTextureToYUVCapture() {
    if (mRtcHandler == null) {
      mRtcHandlerThread.start();
      mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
    }
  }

  /**
   * Runs GL setup on the handler thread through postAndWait, and init uses mTxtureIDOES right
   * after this. The context and OES texture are created only on the first call; later calls only
   * re-run initTextToYUV.
   */
  private void initGL(int w, int h) {
    BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
      @Override
      public void run() {
        Logger.i("ByteStreamingSDK", "init opengl width:" + w + " height:" + h);
        if (mOpengGlUtils == null) {
          mOpengGlUtils = new OpenGLUtils(3);

          mOpengGlUtils.makeCurrent();
          mTxtureIDOES = OpenGLUtils.createTextureOES();
        }
        initTextToYUV(w, h);
      }
    });

    blockingRunnable.postAndWait(mRtcHandler, 0);
  }

  /**
   * Must run on the handler thread, because it makes the GL context current.
   */
  private void initTextToYUV(int w, int h) {
    boolean reInit = false;
    if (0 == mCropMode) {
      if (mTargetWidth != w || mTargetHeight != h) {
        mTargetWidth = w;
        mTargetHeight = h;
        reInit = true;
      }
    } else {
      // fit the override size's aspect ratio inside the requested size
      int oversizeWidth = ScreenUtils.getOverrideSize().x;
      int oversizeHeight = ScreenUtils.getOverrideSize().y;
      int cropWidth = w;
      int cropHeight = h;

      // Cross-multiplying compares aspect ratios without division. Example: a 1280x720 request
      // with a 1600x1200 override gives 1,536,000 > 1,152,000, so the width becomes 720*1600/1200
      // = 960 and the output is 960x720. Integer division truncates.
      if (w * oversizeHeight > oversizeWidth * h) {
        cropWidth = h * oversizeWidth / oversizeHeight;
        cropHeight = h;
      } else if (w * oversizeHeight < oversizeWidth * h) {
        cropHeight = w * oversizeHeight / oversizeWidth;
        cropWidth = w;
      } else {
        // 比例不变
        cropWidth = w;
        cropHeight = h;
      }
      // 比例变化 或 旋转
      if (mTargetWidth != cropWidth || mTargetHeight != cropHeight) {
        mTargetWidth = cropWidth;
        mTargetHeight = cropHeight;
        reInit = true;
      }
    }

    // 首次，或重新初始化
    if (null == mTextureToYUV || reInit) {
      if (mTextureToYUV != null) {
        mTextureToYUV.UninitContext();
        mTextureToYUV = null;
      }
      mOpengGlUtils.makeCurrent();
      mTextureToYUV = new TextureToYUV();
      mStride = mTextureToYUV.InitContext(mOpengGlUtils.getNativeDisplay(), mTargetWidth,
          mTargetHeight, mFormat);

      Logger.i("ByteStreamingSDK", "SurfaceTextureToYUVCapture stride " + mStride + " foramt " + mFormat + " oversizeWidth "
          + ScreenUtils.getOverrideSize().x + " oversizeHeight " + ScreenUtils.getOverrideSize().y + " targetWidth " + mTargetWidth + " targetHeight " + mTargetHeight);
    }
  }

  private static IBinder createDisplay() {
    return SurfaceControl.createDisplay("CloudGameJavaImageReader", true);
  }

  /**
   * Surface, projection and layer stack are set in one transaction. closeTransaction sits in
   * finally, so the transaction is closed even if a call throws.
   */
  private static void setDisplaySurface(IBinder display, Surface surface, int orientation,
      Rect deviceRect, Rect displayRect, int layerStack) {
    SurfaceControl.openTransaction(); // 打开事务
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

  private class RtcHandler extends Handler {
    public RtcHandler(Looper looper) {
      super(looper);
    }
  }

  /**
   * @param context  get ApplicationContext
   * @param listener VideoFrame callback, called on the push frame thread
   * @return always true
   */
  @Override
  public boolean init(Context context, FrameAvailableListener listener, Device device) {
    this.context = context;
    this.frameAvailableListener = listener;
    mDevice = device;

    if (mInited) {
      Logger.d("ByteStreamingSDK", "had init");
      return true;
    }

    try {
      Logger.d("ByteStreamingSDK", "SurfaceTextureToYUVCapture init " + device);

      ScreenInfo screenInfo = device.getScreenInfo();
      Rect contentRect = screenInfo.getContentRect();
      Rect deviceRect = screenInfo.getVideoSize().toRect();
      Rect displayRect = screenInfo.getUnlockedVideoSize().toRect();
      int rotation = screenInfo.getVideoRotation();
      int layerStack = device.getLayerStack();

      // TextToYuV alloc
      mTargetWidth = deviceRect.width();
      mTargetHeight = deviceRect.height();
      mRotation = rotation;
      initGL(mTargetWidth, mTargetHeight);

      // Display, SurfaceTexture and input surface are built under mDisplayLock. This keeps the
      // rotation runnable from swapping the display while it is half built.
      synchronized (mDisplayLock) {
        mDisplay = createDisplay();
        mSurfaceTexture = new SurfaceTexture(mTxtureIDOES);
        // Callbacks arrive on mRtcHandler, whose thread holds the GL context that owns the OES
        // texture.
        mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);  // new frame arriver
        mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
        mInputSurface = new Surface(mSurfaceTexture);
        setDisplaySurface(mDisplay, mInputSurface, rotation, contentRect, displayRect, layerStack);
      }

      imageReaderFrameStatistics = new FrameInfoManager.FrameStatistics("opengltoyuv");

      rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");

      // send frame
      mIsImageProcessStarted = true;
      mImageProcessThread = new Thread(() -> {
        android.os.Process.setThreadPriority(-10);
        while (mIsImageProcessStarted) {
          imageProcess();
        }
      });
      mImageProcessThread.setName("pushFrameThread");
      Logger.d("ByteStreamingSDK", "SurfaceTextureToYUVCapture mPushRTCThread start");
      mImageProcessThread.start();

    } catch (Exception e) {
      stop();
      Logger.i("ByteStreamingSDK", "Exception: " + e.toString());
      e.printStackTrace();
      return false;
    }
    mInited = true;

    return true;
  }

  private void imageProcess() {
    // pop
    FrameInfoManager.FrameInfo frameInfo;
    try {
      // The 50 ms timeout lets the loop recheck mIsImageProcessStarted, so destory's join returns
      // soon after the flag clears.
      frameInfo = frameInfoQueue.poll(50, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
      return;
    }

    rtcFrameStatistics.setBufferType("texturetoyuv");
    if (frameInfo != null) {
      if (frameAvailableListener != null) {
        // 将FrameInfo转换为VideoFrame
        frame.buffer = frameInfo.buffer;
        frame.stride = frameInfo.stride;
        frame.width = frameInfo.width;
        frame.height = frameInfo.height;
        frame.format = frameInfo.format;
        frame.rotation = frameInfo.rotation;
        // Converts milliseconds to microseconds, e.g. 1500 ms becomes 1,500,000 µs.
        frame.timestamp = frameInfo.timeStamp * TimeUnit.MILLISECONDS.toMicros(1);
        frameAvailableListener.onFrameAvailable(frame, frameInfo.captureElapse, frameInfo.convertElapse);

        if (lastVideoFrame != null && lastVideoFrame.buffer != null) {
          frameInfoManager.recycle(lastVideoFrame);
        }
        lastVideoFrame = frameInfo;
      } else {
        rtcFrameStatistics.dropFrame();
        Logger.e("ByteStreamingSDK", Thread.currentThread().getName() + "-mRecordStateListener is null");
      }
    }
  }

  @Override
  public void start() {
    Logger.i("ByteStreamingSDK", "SurfaceTextureToYUVCapture start");
    mIsRecordStarted = true;
  }

  @Override
  public void getHwContext(HWDeviceContext hwContext) {
  }

  @Override
  public void stop() {
    Logger.i("ByteStreamingSDK", "end");
    mIsRecordStarted = false;
  }

  @Override
  public void destory() {
    Logger.i("ByteStreamingSDK", "SurfaceTextureToYUVCapture destroy display:" + mDisplay + " surface:" + mInputSurface);
    mIsRecordStarted = false;
    mIsImageProcessStarted = false;

    // Destroying the display and surface first stops new frames before the consumers are torn
    // down.
    if (mDisplay != null) {
      destroyDisplay(mDisplay);
      mDisplay = null;
    }
    if (mInputSurface != null) {
      mInputSurface.release();
      mInputSurface = null;
    }
    // The push thread leaves its loop within one poll timeout once the flag is false, and join
    // waits for that.
    if (mImageProcessThread != null) {
      try {
        mImageProcessThread.join();
        mImageProcessThread.interrupt();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    if (mSurfaceTexture != null) {
      // The listener is cleared before release so no further frame callbacks run on a released
      // texture.
      mSurfaceTexture.setOnFrameAvailableListener(null, null);
      mSurfaceTexture.release();
      mSurfaceTexture = null;
    }

    // GL objects are freed on the handler thread, where the context can be made current. A
    // positive texture id shows initGL created them.
    if (mTxtureIDOES > 0) {
      BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
        @Override
        public void run() {
          Logger.i("ByteStreamingSDK", "release opengl id > " + mTxtureIDOES);
          mOpengGlUtils.makeCurrent();
          if (mTextureToYUV != null) {
            mTextureToYUV.UninitContext();
            mTextureToYUV = null;
          }
          OpenGLUtils.deleteTexture(mTxtureIDOES);
          // destory opengl context
          mOpengGlUtils.release();
          mOpengGlUtils = null;
        }
      });

      blockingRunnable.postAndWait(mRtcHandler, 0);
    }
    // quitSafely lets messages already due run before the looper stops. join then waits for the
    // thread to end.
    if (mRtcHandlerThread != null) {
      mRtcHandlerThread.quitSafely();
      try {
        mRtcHandlerThread.join();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void changeOversize(int wov, int hov, int rotation) {
    Logger.i("ByteStreamingSDK", "onRotationChanged " + rotation);
    mRotationChanged.set(true);
    mRtcHandler.post(mChangeRotationRunnable);
  }

  private final AtomicBoolean mRotationChanged = new AtomicBoolean();

  private Device mDevice;

  /**
   * Indexes 0 to 3 map to 0, 270, 180 and 90 degrees, and any other value to 0. Example: index 1
   * yields 270.
   */
  private int getRotation(int rotation) {
    int outputRotation;
    switch (rotation) {
      case 0:
        outputRotation = 0;
        break;
      case 1:
        outputRotation = 270;
        break;
      case 2:
        outputRotation = 180;
        break;
      case 3:
        outputRotation = 90;
        break;
      default:
        outputRotation = 0;
        break;
    }
    return outputRotation;
  }

  // recreates the virtual display with the current screen rotation
  private Runnable mChangeRotationRunnable = new Runnable() {
    @Override
    public void run() {
      if (mRotationChanged.getAndSet(false)) {
        // wait briefly for the display to be created
        int i = 0;
        // Waits through at most three 5 ms sleeps. This blocks the handler thread, so frame
        // callbacks wait as well.
        while (mDisplay == null && i < 3) {
          i++;
          try {
            Thread.sleep(5);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        synchronized (mDisplayLock) {
          if (mDisplay == null) {
            Logger.e("ByteStreamingSDK", "invalid display");
            return;
          }

          // The display is recreated with fresh ScreenInfo and the same mInputSurface. The
          // SurfaceTexture and converter keep their size.
          destroyDisplay(mDisplay);
          mDisplay = createDisplay();

          ScreenInfo screenInfo = mDevice.getScreenInfo();
          Rect contentRect = screenInfo.getContentRect();
          Rect deviceRect = screenInfo.getVideoSize().toRect();
          Rect displayRect = screenInfo.getUnlockedVideoSize().toRect();
          int rotation = screenInfo.getVideoRotation();
          int layerStack = mDevice.getLayerStack();
          setDisplaySurface(mDisplay, mInputSurface, rotation, contentRect, displayRect, layerStack);
          // Frames converted after this carry the new rotation.
          mRotation = rotation;
        }
        Logger.i("ByteStreamingSDK", "mRotation " + mRotation);
      }
    }
  };

  // re-initializes the texture-to-YUV converter on the handler thread
  void reInitText2YUV(int width, int height) {
    mRtcHandler.post(new Runnable() {
      @Override
      public void run() {
        long timestamp = System.currentTimeMillis();
        Logger.i("ByteStreamingSDK", "updateResolution width " + width + " height " + height + " cropMode " + mCropMode);
        initTextToYUV(width, height);
        long elapsed = System.currentTimeMillis() - timestamp;
        Logger.i("ByteStreamingSDK", "updateResolution success ealeasp time " + elapsed);
      }
    });
  }

  private SurfaceTexture.OnFrameAvailableListener mListener =
      new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
          // Start of the interval reported as captureElapse, which covers updateTexImage.
          long timestamp = System.currentTimeMillis();

          if (mOpengGlUtils == null || surfaceTexture == null) return;

          mOpengGlUtils.makeCurrent();
          try {
            // Runs even when not recording, so the newest buffer is taken from the queue. An
            // exception is only logged, and the texture keeps its previous content.
            surfaceTexture.updateTexImage();
          } catch (RuntimeException e) {
            Logger.e("ByteStreamingSDK", "Error calling updateTexImage " + e.toString());
          }
          if (!mIsRecordStarted) {
            return;
          }

          // get frame
          FrameInfoManager.FrameInfo frameInfo = frameInfoManager.obtain();
          // The pool returned nothing, so a fresh FrameInfo is used.
          if (frameInfo == null) {
            frameInfo = new FrameInfoManager.FrameInfo();
          }

          frameInfo.stride = mStride;
          frameInfo.height = mTargetHeight;
          frameInfo.width = mTargetWidth;

          // yuv420 buffer size
          int size = frameInfo.stride * frameInfo.height * 3 / 2;
          if (frameInfo.buffer == null || frameInfo.buffer.capacity() != size) {
            frameInfo.buffer = ByteBuffer.allocateDirect(size);
          }

          if (mFormat == 1) {
            frameInfo.format = GameVideoFrame.PixelFormat.NV12;
          } else {
            frameInfo.format = GameVideoFrame.PixelFormat.I420;
          }
          frameInfo.rotation = getRotation(mRotation);
          long captureTimestamp = System.currentTimeMillis();
          frameInfo.captureElapse = (captureTimestamp - timestamp);
          frameInfo.timeStamp = System.currentTimeMillis();

          // texture to yuv
          mOpengGlUtils.makeCurrent();
          mTextureToYUV.TextureToYUV(mTxtureIDOES, frameInfo.buffer);
          frameInfo.convertElapse =  System.currentTimeMillis() - captureTimestamp;
          // push
          if (!frameInfoQueue.offer(frameInfo)) {
            // drop
            imageReaderFrameStatistics.dropFrame();
            frameInfoManager.recycle(frameInfo);
          } else {
            imageReaderFrameStatistics.onFrame();
          }

        }
      };
}
