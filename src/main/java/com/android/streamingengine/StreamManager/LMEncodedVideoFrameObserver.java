/*
 * Receives locally encoded video frames on the engine callback thread and copies each frame's
 * bytes and metadata there. It hands each copy to one background thread, which passes it to the
 * LlamaEngineImpl and, when the config enables video dump, appends the raw bytes to one file.
 * start and pause toggle a flag that every frame checks. stop queues a close task and shuts the
 * executor down, so it is one-way. At most 16 frames wait in the queue, and when it is full the
 * oldest is dropped.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamengine.sllama.LlamaEngineImpl;
import com.android.streamingengine.FpsAnalyzer.FpsAnalyzeConfig;
import com.bytedance.cloudgame.sllamaengine.engine.ILMEncodedVideoFrame;
import com.bytedance.cloudgame.sllamaengine.engine.ILMLocalEncodedVideoFrameObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LMEncodedVideoFrameObserver implements ILMLocalEncodedVideoFrameObserver {
    private static final String TAG = "LMEncodedVideoFrameObserver";

    /**
     * Receives every frame that reaches the background thread.
     */
    private final LlamaEngineImpl mEngine;
    /**
     * Volatile because start, pause and stop write it while the callback thread reads it.
     */
    private volatile boolean mStarted = false;

    /**
     * Set by stop; setStopCallback must be called before stop, because stop reads mStopCallback
     * only once.
     */
    private CompletableFuture<Void> mStopFuture;
    private Runnable mStopCallback;

    /* ===================== Dump (raw encoded bitstream) ===================== */
    private static final String DEFAULT_DUMP_DIR = "/sdcard/tmp/cglog/dump/";
    private static final String ENCODED_STREAM_NAME = "encoded.bitstream";

    private FileChannel mEncodedFileChannel = null;
    /**
     * True only when the constructor opened the channel; a failed open leaves it false, so no
     * write is tried.
     */
    private boolean mDumpToFile = false;

    public LMEncodedVideoFrameObserver(LlamaEngineImpl engine, FpsAnalyzeConfig fpsAnalyzeConfig) {
        mEngine = engine;

        String dumpDir = DEFAULT_DUMP_DIR;
        boolean enabled = false;

        // With a null config, enabled stays false and dumping is off.
        if (fpsAnalyzeConfig != null) {
            dumpDir = fpsAnalyzeConfig.dumpLocalPath;
            enabled = fpsAnalyzeConfig.dumpEnable.video;
        }

        // 只有开关打开才 dump
        if (!enabled) {
            mDumpToFile = false;
            ALogUtil.i(TAG, "video dump disabled by config");
            return;
        }

        try {
            File dir = new File(dumpDir);
            // A failed mkdirs only logs; opening the stream below then throws and lands in the
            // catch.
            if (!dir.exists() && !dir.mkdirs()) {
                ALogUtil.w(TAG, "mkdir failed: " + dumpDir);
            }

            File out = new File(dir, ENCODED_STREAM_NAME);
            // Without append mode, FileOutputStream empties any existing file, so each new
            // observer overwrites the previous dump.
            mEncodedFileChannel = new FileOutputStream(out).getChannel();
            mDumpToFile = true;

            ALogUtil.i(TAG, "encoded stream dump to: " + out.getAbsolutePath());
        } catch (Exception e) {
            mDumpToFile = false;
            ALogUtil.w(TAG, "open dump file failed: " + e.getMessage());
        }
    }

    /* ===================== Dispatcher (background) ===================== */

    // 最大排队帧数
    private static final int MAX_PENDING_FRAMES = 16;

    private final ThreadPoolExecutor mDispatcher = createDispatcher();

    private static ThreadPoolExecutor createDispatcher() {
        // 队列满时：丢最旧帧
        RejectedExecutionHandler dropOldest = (r, executor) -> {
            if (executor.isShutdown()) {
                return;
            }
            // 丢弃队头一个任务，给当前任务腾位置
            Runnable old = executor.getQueue().poll();
            if (old != null) {
                ALogUtil.w(TAG, "frame queue full, drop oldest");
            }
            executor.execute(r);
        };

        // One core thread and one max thread give a single worker, so engine calls and file writes
        // run one at a time in submission order. With the timeout enabled below, the thread ends
        // after 30 idle seconds and is recreated on the next frame.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(
                1,
                1,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(MAX_PENDING_FRAMES),
                r -> {
                    Thread t = new Thread(r, "LMEncFrameDispatcher");
                    // A daemon thread does not keep the process alive.
                    t.setDaemon(true);
                    return t;
                },
                dropOldest
        );

        // 避免空闲时一直占资源
        exec.allowCoreThreadTimeOut(true);
        return exec;
    }

    public void start() {
        mStarted = true;
        ALogUtil.i(TAG, "LMEncodedVideoFrameObserver start");
    }

    public void pause() {
        mStarted = false;
        ALogUtil.i(TAG, "LMEncodedVideoFrameObserver pause");
    }

    /**
     * Acts once, started or paused. The close task is queued behind pending frames, so every frame
     * already queued is written before the channel closes.
     */
    public void stop() {
        // A second stop returns here, because the first call shut the executor down.
        if (mDispatcher.isShutdown()) return;
        mStarted = false;

        // 后台收尾：关闭文件通道
        mStopFuture = CompletableFuture.runAsync(() -> {
            closeQuietly(mEncodedFileChannel);
            mEncodedFileChannel = null;
            ALogUtil.i(TAG, "LMEncodedVideoFrameObserver stop");
        }, mDispatcher);

        if (mStopCallback != null) {
            // If the close task has already finished, thenRun runs the callback on the calling
            // thread.
            mStopFuture.thenRun(mStopCallback);
        }

        // 不再接新任务，但会把已提交的任务跑完
        mDispatcher.shutdown();
    }

    public void setStopCallback(Runnable callback) {
        mStopCallback = callback;
    }

    @Override
    public void onLocalEncodedVideoFrame(ILMEncodedVideoFrame videoFrame) {
        if (!mStarted) return;
        if (videoFrame == null) return;

        final ByteBuffer src = videoFrame.getData();
        if (src == null) return;

        final int reportedSize = videoFrame.getDataSize(); // 可能 <= 0
        final int rem = src.remaining();
        // Clamps the size to the bytes present: reported 5000 with 4096 remaining gives 4096,
        // reported 1000 gives 1000, and reported 0 falls back to 4096.
        final int dataSize = Math.min(reportedSize > 0 ? reportedSize : rem, rem);
        if (dataSize <= 0) return;

        // 1) 在回调线程拷贝数据
        final byte[] data = new byte[dataSize];
        // The duplicate shares content but has its own position, so copying leaves the source
        // buffer untouched. The copied array is what the background task reads after the callback
        // returns.
        ByteBuffer dup = src.duplicate(); // 不影响原 position/limit
        dup.get(data, 0, dataSize);

        // 2) 元数据在回调线程拿
        final int codecType = videoFrame.getCodecType();
        final int pictureType = videoFrame.getPictureType();
        final int rotation = videoFrame.getRotation();
        final long pts = videoFrame.getTimestampUs();
        final long dts = videoFrame.getTimestampDtsUs();
        final int width = videoFrame.getWidth();
        final int height = videoFrame.getHeight();

        // 3) 丢到后台：engine 调用 + 文件写入都在后台线程
        try {
            mDispatcher.execute(() -> dispatchAndDump(
                    data, pts, dts, width, height, codecType, pictureType, rotation
            ));
        } catch (Throwable t) {
            ALogUtil.w(TAG, "dispatch reject: " + t.getMessage());
        }
    }

    private void dispatchAndDump(byte[] data,
                                 long pts, long dts,
                                 int width, int height,
                                 int codecType, int pictureType, int rotation) {
        // 1) 先喂给 llama
        try {
            // Errors are caught so the dump still runs and the single worker thread keeps serving
            // later frames.
            mEngine.onEncodedVideoFrame(
                    data,
                    pts,
                    dts,
                    width,
                    height,
                    codecType,
                    pictureType,
                    rotation
            );
        } catch (Throwable t) {
            ALogUtil.w(TAG, "engine.onEncodedVideoFrame failed: " + t.getMessage());
        }

        // 2) 再做本地 dump（不影响主链路）
        if (!mDumpToFile) return;

        try {
            // The channel is null after the stop task has run.
            if (mEncodedFileChannel != null && mEncodedFileChannel.isOpen()) {
                mEncodedFileChannel.write(ByteBuffer.wrap(data));
            }
        } catch (Exception e) {
            // The failure is printed rather than logged, and the next frame still tries to write.
            e.printStackTrace();
        }
    }

    private static void closeQuietly(FileChannel ch) {
        if (ch == null) return;
        try {
            ch.close();
        } catch (Exception ignore) {
        }
    }
}
