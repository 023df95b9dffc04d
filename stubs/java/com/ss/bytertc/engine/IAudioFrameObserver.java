// Stand-in for the RTC SDK (com.ss.bytertc): audio frame observer (kept by RTCVideo).
package com.ss.bytertc.engine;

public interface IAudioFrameObserver {
}
