package com.android.streamingengine.FpsAnalyzer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * FPS Analysis Manager.
 *
 * Configured through {@link #start(FpsAnalyzeConfig)}.
 *
 * Capture strategy:
 * YUV and texture frames are dumped only while in the low FPS state:
 *   push < targetFps when push FPS is available,
 *   otherwise d2q and present both below targetFps * lowFpsRatio (default 0.8).
 *
 * Monitor data:
 *   Written periodically on a background handler thread.
 */
public class FpsAnalysisManager {
    private static final String TAG = "FpsAnalysisManager";
    private static final FpsAnalysisManager instance = new FpsAnalysisManager();

    // Config defaults
    private static final String DEFAULT_DUMP_LOCAL_PATH = "/sdcard/tmp/cglog/dump/";
    private static final long DEFAULT_MONITOR_INTERVAL = 2000L;         // 2 seconds
    private static final double DEFAULT_TARGET_FPS = 30.0;
    private static final float DEFAULT_LOW_FPS_RATIO = 0.8f;

    // YUV dump limits
    private static final int DEFAULT_MAX_YUV_DUMP_PER_SECOND = 1;      // 1 dump per second
    /**
     * 50 MiB is 52,428,800 bytes.
     */
    private static final long DEFAULT_MAX_YUV_TOTAL_SIZE_BYTES = 50L * 1024 * 1024; // 50MB
    private static final int DEFAULT_MAX_YUV_FILE_COUNT = 60;           // 60 files

    // Texture dump limits
    private static final int DEFAULT_MAX_TEXTURE_DUMP_PER_SECOND = 1;  // 1 dump per second
    private static final long DEFAULT_MAX_TEXTURE_TOTAL_SIZE_BYTES = 100L * 1024 * 1024; // 100MB
    private static final int DEFAULT_MAX_TEXTURE_FILE_COUNT = 60;       // 60 files

    // PCM dump defaults
    private static final int DEFAULT_MAX_PCM_FRAME_COUNT = 3000;       // 3000 frames
    private static final long DEFAULT_MAX_PCM_TOTAL_SIZE_BYTES = 100L * 1024 * 1024; // 100MB

    // Per-sink default switches
    private static final boolean DEFAULT_DUMP_VIDEO = false;
    private static final boolean DEFAULT_DUMP_YUV = false;
    private static final boolean DEFAULT_DUMP_PCM = false;
    private static final boolean DEFAULT_DUMP_MONITOR = false;
    private static final boolean DEFAULT_DUMP_TEXTURE = false;
    private static final boolean DEFAULT_YUV_TO_WEBP = true;

    // Runtime config
    private String mDumpLocalPath = DEFAULT_DUMP_LOCAL_PATH;
    private long mMonitorInterval = DEFAULT_MONITOR_INTERVAL;
    private volatile double mTargetFps = DEFAULT_TARGET_FPS;
    private float mLowFpsRatio = DEFAULT_LOW_FPS_RATIO;

    // YUV dump runtime limits
    private int mMaxYuvDumpPerSecond = DEFAULT_MAX_YUV_DUMP_PER_SECOND;
    private long mMaxYuvTotalSizeBytes = DEFAULT_MAX_YUV_TOTAL_SIZE_BYTES;
    private int mMaxYuvFileCount = DEFAULT_MAX_YUV_FILE_COUNT;

    // Texture dump runtime limits
    private int mMaxTextureDumpPerSecond = DEFAULT_MAX_TEXTURE_DUMP_PER_SECOND;
    private long mMaxTextureTotalSizeBytes = DEFAULT_MAX_TEXTURE_TOTAL_SIZE_BYTES;
    private int mMaxTextureFileCount = DEFAULT_MAX_TEXTURE_FILE_COUNT;

    // PCM dump runtime limits
    private int mMaxPcmFrameCount = DEFAULT_MAX_PCM_FRAME_COUNT;
    private long mMaxPcmTotalSizeBytes = DEFAULT_MAX_PCM_TOTAL_SIZE_BYTES;

    // Per-sink enable switches
    private volatile boolean mDumpVideo = DEFAULT_DUMP_VIDEO;
    private volatile boolean mDumpYuv = DEFAULT_DUMP_YUV;
    private volatile boolean mDumpPcm = DEFAULT_DUMP_PCM;
    private volatile boolean mDumpMonitor = DEFAULT_DUMP_MONITOR;
    private volatile boolean mDumpTexture = DEFAULT_DUMP_TEXTURE;
    private boolean mYuvToWebp = DEFAULT_YUV_TO_WEBP;

    // YUV dump frequency control
    private int mYuvDumpCountInCurrentSecond = 0;
    private long mCurrentSecondTimestamp = 0;

    // Low FPS state: gates YUV and texture dump triggering
    private volatile boolean mIsLowFpsState = false;

    // Texture dump frequency control
    private int mTextureDumpCountInCurrentSecond = 0;
    private long mTextureCurrentSecondTimestamp = 0;

    // Video stats calculation
    public enum FpsStatsType {
        CAPTURE,
        PUSH,
        PRESENT,
        COMPOSITION,
        D2Q,
    }

    private volatile double mCaptureFps = 0.0;
    private volatile double mPushFps = 0.0;
    private volatile double mPresentFps = 0.0;
    private volatile double mCompositionFps = 0.0;
    private volatile double mD2qFps = 0.0;

    private long mCaptureFrameCount = 0;
    private long mCaptureLastTime = 0;
    private long mPushFrameCount = 0;
    private long mPushLastTime = 0;

    /**
     * These flags are set by onFpsStats and never cleared in this class. After a source stops
     * reporting, its last value keeps being used.
     */
    private volatile boolean mHasPushFps = false;
    private volatile boolean mHasD2qFps = false;
    private volatile boolean mHasPresentFps = false;

    // Traffic stats: latest snapshot injected via updateTrafficStats(), appended to monitor log entries
    private volatile Map<String, Object> mLatestTrafficMap = null;

    private final HandlerThread mHandlerThread = new HandlerThread("FpsAnalysisManager");
    private final Handler mHandler;
    private final FpsAnalyzer mFpsAnalyzer = new FpsAnalyzer();
    private MonitorDumper mMonitorDumper = null;

    /**
     * The handler thread starts when the eager singleton is created, before init() is called.
     */
    FpsAnalysisManager() {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mFpsAnalyzer.setOnLowFpsTriggeredListener((timestamp, reason) -> {
            Log.i(TAG, "onLowFpsScreenshot: reason=" + reason);

            // A new SimpleDateFormat is created on each call because instances are not thread-safe
            // to share. The time comes from the callback's timestamp, not the current clock.
            String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(timestamp));

            // Texture frames indicator: low_fps texture screenshot
            if (mDumpTexture) {
                // Low FPS texture screenshot
                String texturePath = mDumpLocalPath + "lowfps_texture_" + reason + "_" + timeStr + ".png";
                Log.i(TAG, "Low FPS texture screenshot scheduled: " + texturePath);
            }

            // Monitor frames indicator: low_fps monitor screenshot
            if (mDumpMonitor) {
                // Low FPS monitor screenshot
                String monitorPath = mDumpLocalPath + "lowfps_monitor_" + reason + "_" + timeStr + ".png";
                Log.i(TAG, "Low FPS monitor screenshot: " + monitorPath);
            }
        });
    }

    public static FpsAnalysisManager getInstance() {
        return instance;
    }

    /**
     * init must run before the monitor loop reaches DumpMonitorData. The posted lambda
     * dereferences mMonitorDumper, which stays null until this point.
     */
    public void init(Context context) {
        mMonitorDumper = new MonitorDumper(context);
        createLogDirIfNotExists();
        startMonitorLoop();
    }

    /**
     * Set target FPS; non-positive values are ignored.
     */
    public void setTargetFps(double targetFps) {
        // Zero, negatives and NaN all fail this test and leave the target unchanged.
        if (targetFps > 0) {
            mTargetFps = targetFps;
        }
    }

    /**
     * Store a copy of the latest traffic stats snapshot.
     * Its entries are appended as key=value pairs to each monitor log line.
     *
     * @param trafficMap Flat map of traffic fields, or null to stop appending
     */
    public void updateTrafficStats(Map<String, ?> trafficMap) {
        if (trafficMap == null) {
            mLatestTrafficMap = null;
        } else {
            // The copy keeps later changes to the caller's map out of the log. Null values are
            // kept here and skipped when appending.
            mLatestTrafficMap = new HashMap<>(trafficMap);
        }
    }

    /**
     * Append traffic key=value pairs onto the provided StringBuilder.
     * No-op when traffic stats are unavailable.
     */
    private void appendTrafficFields(StringBuilder sb) {
        // The volatile field is read once, so a concurrent updateTrafficStats cannot swap the map
        // mid-loop.
        Map<String, Object> trafficMap = mLatestTrafficMap;
        if (trafficMap == null || trafficMap.isEmpty()) {
            return;
        }

        // HashMap order is unspecified, so key order in the log line can differ between entries.
        for (Map.Entry<String, Object> entry : trafficMap.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                sb.append(' ').append(entry.getKey()).append('=').append(value);
            }
        }
    }

    /**
     * Called when a frame is captured.
     * Counts frames over a window of at least one second to compute capture FPS.
     */
    public void onVideoCaptureFrame() {
        long now = System.currentTimeMillis();
        // The first call only anchors the window, and that frame is not counted. If frames stop
        // arriving, mCaptureFps keeps its last value. onFpsStats(CAPTURE) writes the same field.
        if (mCaptureLastTime == 0) {
            mCaptureLastTime = now;
            mCaptureFrameCount = 0;
            return;
        }

        mCaptureFrameCount++;
        final long diff = now - mCaptureLastTime;
        if (diff >= 1000) {
            // Example: 45 frames over 1500 ms gives 30.0. The window closes on the first frame at
            // or after 1000 ms.
            mCaptureFps = mCaptureFrameCount * 1000.0 / diff;
            mCaptureFrameCount = 0;
            mCaptureLastTime = now;
        }
    }

    /**
     * Called when a frame is pushed.
     * Counts frames over a window of at least one second to compute push FPS.
     */
    public void onVideoPushFrame() {
        long now = System.currentTimeMillis();
        if (mPushLastTime == 0) {
            mPushLastTime = now;
            mPushFrameCount = 0;
            return;
        }

        mPushFrameCount++;
        final long diff = now - mPushLastTime;
        if (diff >= 1000) {
            // Same windowing as capture. onFpsStats(PUSH) also overwrites mPushFps.
            mPushFps = mPushFrameCount * 1000.0 / diff;
            mPushFrameCount = 0;
            mPushLastTime = now;
        }
    }

    /**
     * Apply runtime config from the {@link FpsAnalyzeConfig} POJO.
     * Positive values override the defaults and are clamped to upper limits.
     */
    private void applyConfig(FpsAnalyzeConfig config) {
        // A null config leaves every field as it is. Values applied by an earlier start() stay in
        // effect, because nothing here restores the defaults.
        if (config == null) {
            Log.i(TAG, "applyConfig: no config provided, using all defaults");
            return;
        }

        if (config.dumpLocalPath != null && !config.dumpLocalPath.isEmpty()) {
            mDumpLocalPath = config.dumpLocalPath;
        }
        if (config.monitorIntervalMs > 0) {
            // Capped at 6000 ms. Zero or negative values keep the current interval.
            mMonitorInterval = Math.min(config.monitorIntervalMs, 6000L);
        }
        if (config.lowFpsRatio > 0) {
            // Since the value is already positive, only the upper clamp applies. 1.5 becomes 1.0
            // and 0.5 stays 0.5.
            mLowFpsRatio = (float) Math.min(Math.max(config.lowFpsRatio, 0.0f), 1.0f);
        }
        // Unlike the numeric fields this boolean has no "unset" value, so it always overwrites.
        mYuvToWebp = config.yuvToWebp;

        if (config.pcmDump != null) {
            if (config.pcmDump.maxFrameCount > 0)
                mMaxPcmFrameCount = Math.min(config.pcmDump.maxFrameCount, 9000);
            if (config.pcmDump.maxTotalSizeBytes > 0)
                mMaxPcmTotalSizeBytes = Math.min(config.pcmDump.maxTotalSizeBytes, 300L * 1024 * 1024);
        }
        if (config.textureDump != null) {
            if (config.textureDump.maxDumpPerSecond > 0)
                mMaxTextureDumpPerSecond = Math.min(config.textureDump.maxDumpPerSecond, 3);
            if (config.textureDump.maxFileCount > 0)
                mMaxTextureFileCount = Math.min(config.textureDump.maxFileCount, 180);
            if (config.textureDump.maxTotalSizeBytes > 0)
                mMaxTextureTotalSizeBytes = Math.min(config.textureDump.maxTotalSizeBytes, 300L * 1024 * 1024);
        }
        if (config.yuvDump != null) {
            if (config.yuvDump.maxDumpPerSecond > 0)
                mMaxYuvDumpPerSecond = Math.min(config.yuvDump.maxDumpPerSecond, 3);
            if (config.yuvDump.maxFileCount > 0)
                mMaxYuvFileCount = Math.min(config.yuvDump.maxFileCount, 180);
            if (config.yuvDump.maxTotalSizeBytes > 0)
                mMaxYuvTotalSizeBytes = Math.min(config.yuvDump.maxTotalSizeBytes, 150L * 1024 * 1024);
        }
        // All five switches are replaced together. When dumpEnable is null, the previous switches
        // stay.
        if (config.dumpEnable != null) {
            mDumpVideo = config.dumpEnable.video;
            mDumpYuv = config.dumpEnable.yuv;
            mDumpPcm = config.dumpEnable.pcm;
            mDumpMonitor = config.dumpEnable.monitor;
            mDumpTexture = config.dumpEnable.texture;
        }

        Log.i(TAG, "applyConfig: path=" + mDumpLocalPath
                + " lowFpsRatio=" + mLowFpsRatio
                + " monitorInterval=" + mMonitorInterval
                + " dumpVideo=" + mDumpVideo
                + " dumpYuv=" + mDumpYuv
                + " dumpPcm=" + mDumpPcm
                + " dumpMonitor=" + mDumpMonitor
                + " dumpTexture=" + mDumpTexture
                + " yuvMaxPerSec=" + mMaxYuvDumpPerSecond
                + " yuvMaxSize=" + mMaxYuvTotalSizeBytes
                + " yuvMaxFiles=" + mMaxYuvFileCount
                + " texMaxPerSec=" + mMaxTextureDumpPerSecond
                + " texMaxSize=" + mMaxTextureTotalSizeBytes
                + " texMaxFiles=" + mMaxTextureFileCount
                + " pcmMaxFrames=" + mMaxPcmFrameCount
                + " pcmMaxSize=" + mMaxPcmTotalSizeBytes
                + " yuvToWebp=" + mYuvToWebp);
    }

    /**
     * Recompute low-FPS state from the latest available FPS values.
     *
     * Low FPS detection:
     *   push < targetFps when push FPS is available
     *   otherwise, when d2q and present FPS are both available,
     *   d2q < lowFpsRatio * targetFps && present < lowFpsRatio * targetFps
     */
    private void updateLowFpsState() {
        boolean wasLowFps = mIsLowFpsState;
        // Push takes precedence and is compared with the full target, while d2q and present are
        // compared with targetFps * lowFpsRatio. With target 30 and ratio 0.8 the threshold is 24.
        // Push 28 is low. With no push data, d2q 20 and present 22 are low, but present 25 is not.
        // A push value of 0 is not treated as low.
        if (mHasPushFps && mPushFps > 0 && mPushFps < mTargetFps) {
            mIsLowFpsState = true;
        } else if (!mHasD2qFps || !mHasPresentFps) {
            mIsLowFpsState = false;
        } else {
            double lowFpsThreshold = mTargetFps * mLowFpsRatio;
            // Only d2q must be positive. Present is tested against the threshold alone, so a
            // present of 0 with d2q 20 still counts as low.
            mIsLowFpsState = mD2qFps > 0 && mD2qFps < lowFpsThreshold
                    && mPresentFps < lowFpsThreshold;
        }

        if (mIsLowFpsState && !wasLowFps) {
            Log.w(TAG, "Entered LOW FPS state: push=" + mPushFps
                    + " d2q=" + mD2qFps + " present=" + mPresentFps
                    + " target=" + mTargetFps);
        } else if (!mIsLowFpsState && wasLowFps) {
            Log.i(TAG, "Exited LOW FPS state: push=" + mPushFps
                    + " d2q=" + mD2qFps + " present=" + mPresentFps);
        }
    }

    /**
     * Update FPS statistics; type is the ordinal of {@link FpsStatsType}.
     */
    public void onFpsStats(int type, double fps,
                        double avgElapsedTime, double maxElapsedTime, double minElapsedTime) {
        // type must be the FpsStatsType ordinal: CAPTURE 0, PUSH 1, PRESENT 2, COMPOSITION 3, D2Q
        // 4. Reordering the enum changes what callers' ints mean. A value outside 0..4 throws
        // ArrayIndexOutOfBoundsException before the switch runs.
        switch (FpsStatsType.values()[type]) {
            case D2Q:
                mD2qFps = fps;
                mHasD2qFps = true;
                break;
            case PRESENT:
                mPresentFps = fps;
                mHasPresentFps = true;
                break;
            case PUSH:
                mPushFps = fps;
                mHasPushFps = true;
                break;
            case CAPTURE:
                mCaptureFps = fps;
                break;
            case COMPOSITION:
                mCompositionFps = fps;
                break;
            default:
                return;
        }
        updateLowFpsState();
    }

    /**
     * Returns the FPS dimension that triggered low FPS.
     * Priority: push > d2q > present > composition > capture
     */
    private String getLowFpsReason() {
        double lowFpsThreshold = mTargetFps * mLowFpsRatio;

        // Priority is push, d2q, present, composition, capture. Composition and capture have no
        // availability flag and are tested only as positive and below the threshold.
        if (mHasPushFps && mPushFps > 0 && mPushFps < mTargetFps) {
            return "push";
        }
        if (mHasD2qFps && mD2qFps < lowFpsThreshold && mD2qFps > 0) {
            return "d2q";
        }
        if (mHasPresentFps && mPresentFps < lowFpsThreshold && mPresentFps > 0) {
            return "present";
        }
        if (mCompositionFps < lowFpsThreshold && mCompositionFps > 0) {
            return "composition";
        }
        if (mCaptureFps < lowFpsThreshold && mCaptureFps > 0) {
            return "capture";
        }
        return "unknown";
    }

    /**
     * Returns the actual FPS value that triggered low FPS.
     */
    private double getLowFpsValue() {
        // The reason is evaluated again here. If stats change between calls, the value can come
        // from a different dimension than a reason computed earlier.
        String reason = getLowFpsReason();
        switch (reason) {
            case "capture":
                return mCaptureFps;
            case "push":
                return mPushFps;
            case "present":
                return mPresentFps;
            case "composition":
                return mCompositionFps;
            case "d2q":
                return mD2qFps;
            default:
                return 0;
        }
    }

    /**
     * Dump NV21 YUV data automatically triggered by Low FPS state.
     * Requires both YUV sink and low FPS state for capture; rate-limited per second.
     *
     * @param yuvBuffer NV21 format YUV data buffer
     * @param stride Row stride in bytes
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     */
    public void DumpYuvFrame(ByteBuffer yuvBuffer, int stride, int width, int height) {
        // Check if YUV dump is enabled
        if (!mFpsAnalyzer.DumpVideoYUVFrame()) {
            return;
        }

        // YUV sink requires low FPS state to dump
        if (!mIsLowFpsState) {
            return;
        }

        // Rate limit: at most mMaxYuvDumpPerSecond dumps per second
        long nowSecond = System.currentTimeMillis() / 1000;
        // Counting is per wall-clock second, not a sliding window. A dump at x.999 s and one at
        // (x+1).000 s both pass with a limit of 1.
        if (nowSecond != mCurrentSecondTimestamp) {
            mCurrentSecondTimestamp = nowSecond;
            mYuvDumpCountInCurrentSecond = 0;
        }
        if (mYuvDumpCountInCurrentSecond >= mMaxYuvDumpPerSecond) {
            return;
        }
        // The slot is used before the file is written, so a failed write still counts against this
        // second.
        mYuvDumpCountInCurrentSecond++;

        // Enforce storage limits: delete old files if needed
        enforceYuvStorageLimit();

        String fileName = generateVideoFrameFileName(width, height);
        String dumpFullFilePath = mDumpLocalPath + fileName;

        Log.d(TAG, "DumpYuvFrame [LOW_FPS]: " + fileName);
        YuvDumper.dumpYuvData(yuvBuffer, dumpFullFilePath, false, stride, width, height);
    }

    /**
     * Dump NV21 YUV data on demand.
     * Has storage limits applied but no rate limiting or low FPS check.
     *
     * @param yuvBuffer NV21 format YUV data buffer
     * @param stride Row stride in bytes
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     * @param tag The capture tag for file name identification
     */
    public void DumpVideoFrameManual(ByteBuffer yuvBuffer, int stride, int width, int height, String tag) {
        // Check if YUV dump is enabled
        if (!mFpsAnalyzer.DumpVideoYUVFrame()) {
            return;
        }

        // Enforce storage limits: delete old files if needed
        enforceYuvStorageLimit();

        String fileName = generateVideoFrameFileNameManual(tag, width, height);
        String dumpFullFilePath = mDumpLocalPath + fileName;

        Log.d(TAG, "DumpVideoFrame [MANUAL]: " + fileName);
        YuvDumper.dumpYuvData(yuvBuffer, dumpFullFilePath, false, stride, width, height);
    }

    /**
     * Dump OES texture to PNG file.
     * Must be called from a thread with an active EGL context (typically GL render thread).
     *
     * Gated by the low FPS state and rate-limited per second before touching storage/GL paths.
     *
     * @param textureId OES texture ID
     * @param width Texture width
     * @param height Texture height
     */
    public void DumpTextureOESFrame(int textureId, int width, int height) {
        // TextureDump sink: skip GL, file I/O, and storage work when disabled.
        if (!mDumpTexture) {
            return;
        }

        // TextureDump sink requires low FPS state to dump
        if (!mIsLowFpsState) {
            return;
        }

        long nowSecond = System.currentTimeMillis() / 1000;
        if (nowSecond != mTextureCurrentSecondTimestamp) {
            mTextureCurrentSecondTimestamp = nowSecond;
            mTextureDumpCountInCurrentSecond = 0;
        }
        if (mTextureDumpCountInCurrentSecond >= mMaxTextureDumpPerSecond) {
            return;
        }
        mTextureDumpCountInCurrentSecond++;

        // Enforce storage limits: delete old files if needed
        enforceTextureStorageLimit();

        // The reason is taken once here for both the log and the file name. The FPS value in the
        // name is looked up separately.
        String reason = getLowFpsReason();
        String fileName = generateTextureFrameFileName(reason, width, height);
        String dumpFullFilePath = mDumpLocalPath + fileName;

        Log.d(TAG, "DumpTextureOESFrame [LOW_FPS:" + reason + "]: " + fileName);
        boolean success = TextureDumper.dumpTextureOESToFile(textureId, width, height, dumpFullFilePath);
        if (!success) {
            Log.w(TAG, "DumpTextureOESFrame failed: " + dumpFullFilePath);
        }
    }

    /**
     * Dump Texture2D to PNG file.
     * Must be called from a thread with an active EGL context (typically GL render thread).
     *
     * Gated by the low FPS state and rate-limited per second before touching storage/GL paths.
     *
     * @param textureId Texture2D ID
     * @param width Texture width
     * @param height Texture height
     */
    public void DumpTexture2DFrame(int textureId, int width, int height) {
        // TextureDump sink: skip GL, file I/O, and storage work when disabled.
        if (!mDumpTexture) {
            return;
        }

        // TextureDump sink requires low FPS state to dump
        if (!mIsLowFpsState) {
            return;
        }

        // The texture bucket is shared with DumpTextureOESFrame, so both methods together stay
        // within mMaxTextureDumpPerSecond.
        long nowSecond = System.currentTimeMillis() / 1000;
        if (nowSecond != mTextureCurrentSecondTimestamp) {
            mTextureCurrentSecondTimestamp = nowSecond;
            mTextureDumpCountInCurrentSecond = 0;
        }
        if (mTextureDumpCountInCurrentSecond >= mMaxTextureDumpPerSecond) {
            return;
        }
        mTextureDumpCountInCurrentSecond++;

        // Enforce storage limits: delete old files if needed
        enforceTextureStorageLimit();

        String reason = getLowFpsReason();
        String fileName = generateTextureFrameFileName(reason, width, height);
        String dumpFullFilePath = mDumpLocalPath + fileName;

        Log.d(TAG, "DumpTexture2DFrame [LOW_FPS:" + reason + "]: " + fileName);
        TextureDumper.dumpTexture2DToFile(textureId, width, height, dumpFullFilePath);
    }

    /**
     * Dump OES texture to PNG file manually, bypassing rate limit and low FPS check.
     *
     * @param textureId OES texture ID
     * @param width Texture width
     * @param height Texture height
     * @param tag Optional tag for file name identification
     */
    public void DumpTextureOESFrameManual(int textureId, int width, int height, String tag) {
        // Texture dump sink must be enabled
        if (!mDumpTexture) {
            return;
        }

        // Enforce storage limits: delete old files if needed
        enforceTextureStorageLimit();

        String fileName = generateTextureFrameFileNameManual(tag, width, height);
        String dumpFullFilePath = mDumpLocalPath + fileName;

        Log.d(TAG, "DumpTextureOESFrame [MANUAL]: " + fileName);
        boolean success = TextureDumper.dumpTextureOESToFile(textureId, width, height, dumpFullFilePath);
        if (!success) {
            Log.w(TAG, "DumpTextureOESFrameManual failed: " + dumpFullFilePath);
        }
    }

    /**
     * Dump Texture2D to PNG file manually, bypassing rate limit and low FPS check.
     *
     * @param textureId Texture2D ID
     * @param width Texture width
     * @param height Texture height
     * @param tag Optional tag for file name identification
     */
    public void DumpTexture2DFrameManual(int textureId, int width, int height, String tag) {
        // Texture dump sink must be enabled
        if (!mDumpTexture) {
            return;
        }

        // Enforce storage limits: delete old files if needed
        enforceTextureStorageLimit();

        String fileName = generateTextureFrameFileNameManual(tag, width, height);
        String dumpFullFilePath = mDumpLocalPath + fileName;

        Log.d(TAG, "DumpTexture2DFrame [MANUAL]: " + fileName);
        TextureDumper.dumpTexture2DToFile(textureId, width, height, dumpFullFilePath);
    }

    /**
     * Enforce YUV storage limits: delete oldest files if total size or file count exceeds limits.
     */
    private void enforceYuvStorageLimit() {
        File dir = new File(mDumpLocalPath);
        // .nv21 and .webp files share one budget, and every such file in the dump directory
        // counts. listFiles returns null for a missing or unreadable directory, and then nothing
        // is deleted.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".nv21") || name.endsWith(".webp"));
        if (files == null || files.length == 0) {
            return;
        }

        // Sort by last modified time (oldest first)
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));

        long totalSize = 0;
        for (File f : files) {
            totalSize += f.length();
        }

        // Delete oldest files until within limits
        int deleteIndex = 0;
        // The loop stops once both file count and total size are within limits. Size is subtracted
        // whether or not delete() succeeds. With max 60 and 62 files, the two oldest go, plus more
        // while the size is still over.
        while (deleteIndex < files.length &&
                (files.length - deleteIndex > mMaxYuvFileCount || totalSize > mMaxYuvTotalSizeBytes)) {
            totalSize -= files[deleteIndex].length();
            boolean deleted = files[deleteIndex].delete();
            if (deleted) {
                Log.d(TAG, "enforceYuvStorageLimit: deleted " + files[deleteIndex].getName());
            }
            deleteIndex++;
        }
    }

    /**
     * Enforce Texture storage limits: delete oldest files if total size or file count exceeds limits.
     */
    private void enforceTextureStorageLimit() {
        File dir = new File(mDumpLocalPath);
        // Every .png in the directory counts, including manual texture dumps.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
        if (files == null || files.length == 0) {
            return;
        }

        // Sort by last modified time (oldest first)
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));

        long totalSize = 0;
        for (File f : files) {
            totalSize += f.length();
        }

        // Delete oldest files until within limits
        int deleteIndex = 0;
        while (deleteIndex < files.length &&
                (files.length - deleteIndex > mMaxTextureFileCount || totalSize > mMaxTextureTotalSizeBytes)) {
            totalSize -= files[deleteIndex].length();
            boolean deleted = files[deleteIndex].delete();
            if (deleted) {
                Log.d(TAG, "enforceTextureStorageLimit: deleted " + files[deleteIndex].getName());
            }
            deleteIndex++;
        }
    }

    public void DumpAudioFrame(byte[] pcmBuffer) {
        if (!mFpsAnalyzer.DumpAudioFrame()) {
            return;
        }

        // Every PCM frame goes to the same file. Frame and size limits are set on AudioFrameDumper
        // in start().
        AudioFrameDumper.dumpPcmData(pcmBuffer, mDumpLocalPath + "audio_record.pcm");
    }

    public void DumpMonitorData(String extraInfo) {
        if (!mFpsAnalyzer.DumpMonitorFrame()) {
            return;
        }

        // The write runs on the handler thread, keeping file I/O off the caller.
        mHandler.post(() -> mMonitorDumper.dumpMonitorLine(mDumpLocalPath + "monitor.log", extraInfo));
    }

    private String generateVideoFrameFileName(int width, int height) {
        // Names resolve only to the second. Same-second dumps with equal size, reason and value
        // get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        // Get FPS reason and value that triggered the dump
        String reason = getLowFpsReason();
        double fpsValue = getLowFpsValue();
        // One decimal, US locale: 23.456 becomes "23.5".
        String fpsStr = String.format(Locale.US, "%.1f", fpsValue);

        return timeStamp + "_" + width + "x" + height + "_" + reason + "_" + fpsStr + ".nv21";
    }

    private String generateVideoFrameFileNameManual(String tag, int width, int height) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // A null or empty tag gives just "manual". Otherwise it is "manual_" plus the tag.
        String tagWithManual = (tag == null || tag.isEmpty()) ? "manual" : ("manual_" + tag);
        return timeStamp + "_" + width + "x" + height + "_" + tagWithManual + ".nv21";
    }

    /**
     * Generate texture frame file name with FPS info.
     * Format: {timestamp}_{width}x{height}_{reason}_{fps}.png
     */
    private String generateTextureFrameFileName(String reason, int width, int height) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        // Get FPS value that triggered the dump
        double fpsValue = getLowFpsValue();
        String fpsStr = String.format(Locale.US, "%.1f", fpsValue);

        return timeStamp + "_" + width + "x" + height + "_" + reason + "_" + fpsStr + ".png";
    }

    /**
     * Generate texture frame file name for manual dump with tag.
     * Format: {timestamp}_{width}x{height}_manual_{tag}.png, or _manual.png without a tag
     */
    private String generateTextureFrameFileNameManual(String tag, int width, int height) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Same tag rule as the YUV manual name.
        String tagWithManual = (tag == null || tag.isEmpty()) ? "manual" : ("manual_" + tag);
        return timeStamp + "_" + width + "x" + height + "_" + tagWithManual + ".png";
    }

    private void createLogDirIfNotExists() {
        File file = new File(mDumpLocalPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void startMonitorLoop() {
        // Removing before posting keeps repeated init() or start() calls from running several
        // monitor loops at once. Both this and stopMonitorLoop act on the handler thread, in call
        // order, so a stop also catches the next run that a run in progress posts.
        mHandler.post(() -> {
            mHandler.removeCallbacks(mMonitorRunnable);
            mHandler.post(mMonitorRunnable);
        });
    }

    private void stopMonitorLoop() {
        mHandler.post(() -> mHandler.removeCallbacks(mMonitorRunnable));
    }

    private final Runnable mMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                createLogDirIfNotExists();

                StringBuilder sb = new StringBuilder(512);
                sb.append(String.format(Locale.US,
                        "capture=%.1f push=%.1f present=%.1f composition=%.1f d2q=%.1f"
                                + " lowFps=%b",
                        mCaptureFps, mPushFps, mPresentFps, mCompositionFps, mD2qFps,
                        mIsLowFpsState));
                appendTrafficFields(sb);

                // DumpMonitorData posts to this same handler, so the line is written after this
                // runnable returns, in posting order.
                DumpMonitorData(sb.toString());

                // This recompute also picks up a mTargetFps change from setTargetFps when no new
                // stats have arrived.
                updateLowFpsState();

                mFpsAnalyzer.analyzeAndTriggerDump(
                        mCaptureFps, mPushFps, mPresentFps, mCompositionFps, mD2qFps,
                        mTargetFps);
            } finally {
                // Rescheduling in finally keeps the loop on its interval even when an iteration
                // throws. Only stopMonitorLoop ends it.
                mHandler.postDelayed(this, mMonitorInterval);
            }
        }
    };

    /**
     * Start the analyzer with config: apply it, configure the dumpers,
     * start the monitor loop and enable the configured dump sinks.
     */
    public void start(FpsAnalyzeConfig fpsAnalyzeConfig) {
        // Config must be applied first, because the dumper setup and sink switches below read the
        // applied fields.
        applyConfig(fpsAnalyzeConfig);
        YuvDumper.setEnableYuvToWebp(mYuvToWebp);
        AudioFrameDumper.setDumpLimit(mMaxPcmFrameCount, mMaxPcmTotalSizeBytes);
        AudioFrameDumper.resetDumpStats();
        startMonitorLoop();
        // Sink indices: 0 video, 1 yuv, 2 pcm, 3 monitor, 4 texture
        mFpsAnalyzer.setDumpEnabled(0, mDumpVideo);
        mFpsAnalyzer.setDumpEnabled(1, mDumpYuv);
        mFpsAnalyzer.setDumpEnabled(2, mDumpPcm);
        mFpsAnalyzer.setDumpEnabled(3, mDumpMonitor);
        mFpsAnalyzer.setDumpEnabled(4, mDumpTexture);
    }

    /**
     * Stop the analyzer.
     * Stops the monitor loop, resets PCM dump counters and disables all dump sinks.
     */
    public void stop() {
        // Only the analyzer's sink switches are cleared here. This class's own switches and low
        // FPS state keep their values.
        stopMonitorLoop();
        AudioFrameDumper.resetDumpStats();
        mFpsAnalyzer.setDumpEnabled(0, false);
        mFpsAnalyzer.setDumpEnabled(1, false);
        mFpsAnalyzer.setDumpEnabled(2, false);
        mFpsAnalyzer.setDumpEnabled(3, false);
        mFpsAnalyzer.setDumpEnabled(4, false);
    }

    /**
     * Release resources.
     */
    public void release() {
        stopMonitorLoop();
        mFpsAnalyzer.release();
    }

}
