package com.volcengine.cloudgame.cgengine.NativeEngine;

/**
 * The listener of the engine's audio events that IStreamingEngine.setRTCAudioEventListener keeps.
 */
public interface RTCAudioEventListener {
}
