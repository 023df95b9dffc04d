/*
 * Callback through which a video capturer hands each frame to its consumer with timing data.
 */
package com.volcengine.cloudgame.cgengine;

import com.volcengine.cloudgame.videocapture.GameVideoFrame;

/**
 * Receives each captured frame; the two longs are what the capturer measures (capture and convert
 * times, or 0).
 */
public interface FrameAvailableListener {
    void onFrameAvailable(GameVideoFrame frame, long pts, long interval);
}
