// Stand-in for the RTC SDK (com.ss.bytertc): remote video sink (kept by RTCVideo).
package com.ss.bytertc.engine.video;

public interface IVideoSink {
}
