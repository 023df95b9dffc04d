/*
 * Provides a bounded, non-blocking pool of reusable FrameInfo holders. It also provides
 * FrameStatistics, which counts frames and drops per named stream and logs the frame rate once
 * every hundred frames.
 */
package com.volcengine.cloudgame.videocapture;

import com.volcengine.cloudgame.cgengine.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

public class FrameInfoManager {

    private final LinkedBlockingDeque<FrameInfo> frames;

    public FrameInfoManager(int size) {
        // The size sets the deque's capacity, so a pool of size 4 holds at most four recycled
        // frames. LinkedBlockingDeque rejects a size below 1.
        frames = new LinkedBlockingDeque<>(size);
    }

    public FrameInfoManager.FrameInfo obtain() {
        // Never blocks; returns null when no recycled frame is waiting, so the caller must be
        // ready to allocate one.
        return frames.poll();
    }

    public boolean recycle(FrameInfoManager.FrameInfo info) {
        // Returns false without waiting when the pool is already full, and that frame is not kept.
        return frames.offer(info);
    }

    public int size() {
        return frames.size();
    }

    public static class FrameInfo {
        public ByteBuffer buffer;
        public ByteBuffer extentBuffer;
        int width;
        int height;
        int format;
        int rotation;
        long captureElapse;
        long convertElapse;
        long timeStamp;
        int textureID;
        int stride;

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "buffer=" + buffer +
                    ", width=" + width +
                    ", height=" + height +
                    ", format=" + format +
                    ", rotation=" + rotation +
                    ", captureElapse=" + captureElapse +
                    ", convertElapse=" + convertElapse +
                    ", timeStamp=" + timeStamp +
                    ", textureID=" + textureID +
                    ", stride=" + stride +
                    '}';
        }
    }

    public static class FrameStatistics {

        private final String name;
        private int frameCount;
        private int dropCount;
        private long lastTime;
        private long diffTime;
        private long currentTime;
        private double frequent;
        private String bufferType;

        public FrameStatistics(String name) {
            this.name = name;
            frameCount = 0;
            dropCount = 0;
            lastTime = 0;
            diffTime = 0;
            currentTime = 0;
            frequent = 0d;
        }

        public void setBufferType(String type) {
            this.bufferType = type;
        }

        public void reset() {
            frameCount = 0;
            dropCount = 0;
            lastTime = 0;
            diffTime = 0;
            currentTime = 0;
            frequent = 0d;
        }

        public void dropFrame() {
            dropCount++;
        }

        public int onFrame() {
            frameCount++;
            // The first call only stamps the start time, but it still counts, so the first window
            // spans 99 intervals. Later windows start from zero after a log.
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            } else if (frameCount == 100) {
                currentTime = System.currentTimeMillis();
                diffTime = currentTime - lastTime;
                // For example, 100 frames over 1650 ms gives 1000*100/1650 ≈ 60.6 fps.
                frequent = 1000d * (frameCount) / diffTime;
                lastTime = currentTime;
                Logger.d("ByteStreamingSDK", name + " " + bufferType + " fps:" + frequent + " drops:" + dropCount);
                frameCount = 0;
                dropCount = 0;
            }
            // Returns the most recent rate truncated to an int; this stays 0 until the first
            // hundred-frame window completes.
            return (int) frequent;
        }
    }
}
