// Stand-in for the RTC SDK (com.ss.bytertc): audio frame observer (accepted by RTCVideo, never called back).
package com.ss.bytertc.engine;

public interface IAudioFrameObserver {
}
