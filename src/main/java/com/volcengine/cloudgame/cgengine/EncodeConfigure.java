/*
 * Lists encoder video streams, each with a resolution, a frame rate and a kbps range.
 */
package com.volcengine.cloudgame.cgengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The encoder streams; engines apply the first one.
 */
public class EncodeConfigure {
    /**
     * Starts empty and is mutable, and callers append descriptions to it.
     */
    public List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();

    /**
     * Plain mutable fields. The constructor takes maxKbps before minKbps.
     */
    public static class VideoStreamDescription {
        public int width;
        public int height;
        public int frameRate;
        public int maxKbps;
        public int minKbps;

        public VideoStreamDescription(int width, int height, int frameRate, int maxKbps, int minKbps) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.maxKbps = maxKbps;
            this.minKbps = minKbps;
        }

        @Override
        public String toString() {
            // For example, 1280x720@30 kbps:1000-4000, which prints min before max.
            return width + "x" + height + "@" + frameRate + " kbps:" + minKbps + "-" + maxKbps;
        }
    }
}
