/*
 * Contract the node uses to drive either streaming engine through the same calls. It covers setup
 * and teardown (init, unint), room membership, pushing captured frames, messaging players, muting,
 * encoder and token updates, and a generic callFun for engine-specific calls.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.cgengine.NativeEngine.RTCAudioEventListener;
import com.volcengine.cloudgame.cgengine.NativeEngine.RTCVideoEventListener;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.util.Map;

/**
 * A streaming engine: the RTC SDK one (ByteRTCEngineImpl) or the native one (NativeEngineImpl).
 */
public interface IStreamingEngine {
    /**
     * videoHandler is typed Object so each engine can take its own handler type. kv carries extra
     * settings by key.
     */
    int init(Context context, String appId, HWDeviceContext deviceContext, IStreamNodeEventHandler eventHandler,
             Object videoHandler, Map<String, Object> kv, StreamingConfig streamingConfig);

    int unint();

    int joinRoom(String roomId, String token, String uid, boolean publish, boolean option);

    int leaveRoom();

    /**
     * Returns whether the engine accepted the frame.
     */
    boolean pushVideoFrame(GameVideoFrame videoFrame);

    boolean pushAudioFrame(GameAudioFrame audioFrame);

    long sendMessage(String uid, String message, long id);

    long sendBinaryMessage(String uid, byte[] message);

    int muteLocalVideoStream(boolean mute);

    int muteLocalAudioStream(boolean mute);

    int muteRemoteVideoStream(boolean mute);

    int muteRemoteAudioStream(boolean mute);

    int setVideoEncodeConfigure(EncodeConfigure configure);

    int renewToken(String token);

    void setMinRenderFps(int fps);

    void changeRotation(int rotation);

    void publish(boolean publish);

    void setRTCAudioEventListener(RTCAudioEventListener listener);

    void setRTCVideoEventListener(RTCVideoEventListener listener);

    void enableAutoSubscribe(boolean enable);

    /**
     * Calls an engine function by name with untyped arguments. What the long result means depends
     * on the function.
     */
    long callFun(String function, Object[] args);
}
