// Stand-in for the RTC SDK (com.ss.bytertc): local stream stats of one stats window.
package com.ss.bytertc.engine.type;

public class LocalStreamStats {
    public final LocalAudioStats audioStats;
    public final LocalVideoStats videoStats;

    public LocalStreamStats(LocalAudioStats audioStats, LocalVideoStats videoStats) {
        this.audioStats = audioStats;
        this.videoStats = videoStats;
    }
}
