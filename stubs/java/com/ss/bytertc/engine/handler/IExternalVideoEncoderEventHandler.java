// Stand-in for the RTC SDK (com.ss.bytertc): external encoder events (kept by RTCVideo).
package com.ss.bytertc.engine.handler;

public interface IExternalVideoEncoderEventHandler {
}
