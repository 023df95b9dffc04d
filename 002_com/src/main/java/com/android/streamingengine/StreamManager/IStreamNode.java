/*
 * Declares the contract for one streaming node tied to a room: setup through init and the
 * streaming-engine create and destroy pair, push control, string and binary message sending, audio
 * and video sink and listener wiring, and runtime changes to rotation, resolution and encode
 * profiles. Only method signatures are declared here, so the required call order and threading are
 * left to each implementing class.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

/**
 * Extending IFrameAvailableListener means every node also accepts whatever frame-available
 * callbacks that interface declares, in addition to the methods below.
 */
public interface IStreamNode extends IFrameAvailableListener{
    NodeType getNodeType();
    /**
     * Receives the Android context, the streaming configuration and the room description together
     * with the mockNetWork flag, and reports success through its boolean result.
     */
    boolean init(Context context,
                 StreamingConfig config,
                 RoomInfo roomInfo,
                 boolean mockNetWork);
    boolean startPush();
    void stopPush();
    int refreshToken(String token);
    void publish(boolean publish);
    long sendMessage(String id, String message, long interval);
    long sendBinaryMessage(String id, byte[] data);
    void setupRemoteVideoSink(GameStreamInfo gameStreamInfo, GameVideoSink gameVideoSink, int playStreamIndex);
    void setupAudioSink(GameAudioSink gameAudioSink, GameAudioChannel channel, GameAudioSampleRate sampleRate);
    boolean pushAudioFrame(GameAudioFrame gameAudioFrame, long timestampUS);
    int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoEncodeConfigures);
    boolean muteStream(boolean mute);
    boolean publishAudioStream(boolean publish);
    void setRTCAudioEventListener(RTCAudioEventListener audioEventListener, GameAudioChannel channel, GameAudioSampleRate sampleRate);
    void setRTCVideoEventListener(RTCVideoEventListener videoEventListener);
    /**
     * Chooses the engine by EngineFactory.EngineType; destroyStreamingEngine is the matching
     * teardown call, and getStreamEngine returns the IStreamingEngine the node holds.
     */
    boolean createStreamingEngine(EngineFactory.EngineType engineType);
    void destroyStreamingEngine();
    int pullExternalAudioFrame(GameAudioFrame gameAudioFrame);
    IStreamingEngine getStreamEngine();
    void changeRotation(int rotation);
    void fixedRotation(boolean fixed);
    void enableRotation(boolean enableRotation);
    void updateResolution(int width, int height);
    void changeOversize(int oversizeWidth, int oversizeHeight);
    RoomInfo getRoomInfo();
    ByteBuffer generateSei(DelayTest.TestCheckCmd delayTestCheckCmd);
    boolean isMainRoom();
    /**
     * Carries capture and encode sizes as separate width and height pairs, so a node can scale
     * between what is captured and what is encoded.
     */
    boolean updateVideoProfile(int captureWidth, int captureHeight, int encodeWidth,int encodeHeight, boolean need);
    void sendToClient(String clientId, int type, String message);
    void dump(PrintWriter pw);
    void setRuntimeParameters(JSONObject jsonObject);
    void setAppSei(String jString);
    void onAppLaunched(String appName);
 
}
