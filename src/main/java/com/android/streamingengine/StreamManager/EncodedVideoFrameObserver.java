/*
 * Writes encoded video frames reported by the RTC SDK to files while started. The first
 * constructor opens a file that receives every frame, while the second constructor or
 * setCapturePara opens encoded.bitstream in a directory that receives only a set number of frames.
 * start and pause gate writing, and stop closes both files and fires the optional stop callback.
 * The frame callback and the state-changing methods other than setStopCb synchronize on the
 * instance, so writes never overlap with closing.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.mediaio.ILocalEncodedVideoFrameObserver;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.CompletableFuture;

public class EncodedVideoFrameObserver implements ILocalEncodedVideoFrameObserver {
    private static final String TAG = "EncodedVideoFrameObserver";
    private boolean mStarted = false;
    private FileChannel mEncodedFileChannel = null;
    private FileChannel mLogChannel = null;
    /**
     * -1 means no frame limit: the frame callback decrements only positive values and closes on
     * exactly 0, so -1 is never reached by counting down.
     */
    private int mCaptureCount = -1;
    private Runnable mStopCb;

    /**
     * If opening the file fails, the error is printed and the channel stays null, so this observer
     * writes nothing to that file.
     */
    public EncodedVideoFrameObserver(String encodedFileName) {
        try {
            File encodedFile = new File(encodedFileName);
            FileOutputStream outputStream = new FileOutputStream(encodedFile);
            mEncodedFileChannel = outputStream.getChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the log directory if missing; writing still waits for start.
     */
    public EncodedVideoFrameObserver(String logName, int captureCount) {
        try {
            File logFilePath = new File(logName);
            if (!logFilePath.exists()) {
                logFilePath.mkdirs();
            }
            File encodedFile = new File(logFilePath, "encoded.bitstream");
            mCaptureCount = captureCount;
            FileOutputStream outputStream = new FileOutputStream(encodedFile);
            mLogChannel = outputStream.getChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setCapturePara(String logName, int captureCount) {
        try {
            // A null directory or a count of zero or less is ignored, keeping any capture already
            // in progress.
            if (logName == null || captureCount <= 0) {
                return;
            }
            File logFilePath = new File(logName);
            if (!logFilePath.exists()) {
                logFilePath.mkdirs();
            }
            File encodedFile = new File(logFilePath, "encoded.bitstream");
            mCaptureCount = captureCount;
            // the channel stays open until the capture count is reached or stop() closes it; one
            // still open from an earlier capture is closed first
            if (mLogChannel != null) {
                mLogChannel.close();
            }
            FileOutputStream outputStream = new FileOutputStream(encodedFile);
            mLogChannel = outputStream.getChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Frames arriving before start, or after pause, are dropped without being written.
     */
    public synchronized void start() {
        mStarted = true;
        ALogUtil.i(TAG, "EncodedVideoFrameObserver start");
    }

    /**
     * Unlike stop, pause leaves both files open so writing can resume after another start.
     */
    public synchronized void pause() {
        mStarted = false;
        ALogUtil.i(TAG, "EncodedVideoFrameObserver pause");
    }

    /**
     * Closes both files and then runs the stop callback, if set, on a pool thread. A second call
     * finds nothing open and does nothing.
     */
    public synchronized void stop() {
        // With nothing started and no file open there is nothing to close and the stop callback is
        // not run again.
        if (!mStarted && mEncodedFileChannel == null && mLogChannel == null) {
            return;
        }
        mStarted = false;
        if (mEncodedFileChannel != null) {
            try {
                mEncodedFileChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mEncodedFileChannel = null;
        }

        if (mLogChannel != null) {
            try {
                mLogChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLogChannel = null;
        }
        if (mStopCb != null) {
            CompletableFuture.runAsync(mStopCb);
        }
        ALogUtil.i(TAG, "EncodedVideoFrameObserver stop");
    }

    public void setStopCb(Runnable cb) {
        mStopCb = cb;
    }
    @Override
    public synchronized void onLocalEncodedVideoFrame(StreamIndex streamIndex, RTCEncodedVideoFrame encodedVideoFrame) {
        if (!mStarted) {
            return;
        }
        if (encodedVideoFrame == null || encodedVideoFrame.buffer == null) {
            return;
        }

        try {
            if (mLogChannel != null && mLogChannel.isOpen()) {
                // Writing a duplicate leaves the shared buffer's position untouched, so the
                // full-stream write below still sees the whole frame instead of an empty buffer.
                mLogChannel.write(encodedVideoFrame.buffer.duplicate());
                // With a count of 3, the third written frame brings it to 0 and the capture file
                // is closed.
                if (mCaptureCount > 0) {
                    mCaptureCount--;
                }
                if (mCaptureCount == 0) {
                    mLogChannel.close();
                    mLogChannel = null;
                }
            }
            if (mEncodedFileChannel != null && mEncodedFileChannel.isOpen()) {
                mEncodedFileChannel.write(encodedVideoFrame.buffer);
            }
            // Once the counted capture is done and no full-stream file is open, the observer stops
            // itself, which also runs the stop callback; stop is synchronized on the same lock
            // already held here, which Java allows.
            if (mCaptureCount == 0 && (mEncodedFileChannel == null || !mEncodedFileChannel.isOpen())) {
                stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
