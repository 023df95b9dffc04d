// Stand-in for the RTC SDK (com.ss.bytertc): external encoder events (accepted by RTCVideo, never called back).
package com.ss.bytertc.engine.handler;

public interface IExternalVideoEncoderEventHandler {
}
