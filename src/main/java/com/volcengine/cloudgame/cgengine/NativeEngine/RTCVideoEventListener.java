package com.volcengine.cloudgame.cgengine.NativeEngine;

/**
 * The listener of the engine's video events that IStreamingEngine.setRTCVideoEventListener takes.
 */
public interface RTCVideoEventListener {
}
