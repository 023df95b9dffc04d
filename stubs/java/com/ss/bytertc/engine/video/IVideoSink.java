// Stand-in for the RTC SDK (com.ss.bytertc): remote video sink (accepted by RTCVideo, never called back).
package com.ss.bytertc.engine.video;

public interface IVideoSink {
}
