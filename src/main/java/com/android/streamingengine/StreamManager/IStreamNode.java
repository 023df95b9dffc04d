/*
 * Contract a streaming backend implements so it can be switched in and driven through one
 * interface. It inherits IFrameAvailableListener, so each implementation also receives frames. The
 * members cover setup from a config, room info and a main-room flag; push start and stop; messages
 * to the room or to one user; remote video and audio sinks; encode, rotation and resolution
 * settings; SEI generation; and diagnostics. The interface sets no call order, so any order a
 * backend needs lives in that backend.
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
 * StreamManager支持多家rtc引擎的切换, 每家rtc引擎都需要实现该接口
*/
public interface IStreamNode extends IFrameAvailableListener {
    /**
     * Reports one of the NodeType kinds: a push node, a transfer node or a record node.
     */
    NodeType getNodeType();

    /**
     * 初始化方法
     * @param context <p></p>
     * @param streamingConfig rtc推流配置信息
     * @param roomInfo 房间信息
     * @param isMainRoom 主房间还是从房间
     * @return 是否初始化成功
     */
    boolean init(Context context, StreamingConfig streamingConfig, RoomInfo roomInfo, boolean isMainRoom);

    boolean startPush();

    void stopPush();

    /**
     * Returns an int status whose meaning each implementation defines.
     */
    int refreshToken(String token);

    void publish(boolean pub);

    /**
     * 往房间里所有用户广播
     */
    long sendMessage(String streamId, String msg, long userId);

    /**
     * 往房间里某个用户发送订阅信息
     * @param userId <p></p>
     * @param data <p></p>
     */
    long sendBinaryMessage(String userId, byte[] data);

    /**
     * 订阅指定用户的视频流
     * @param streamInfo 流信息
     * */
    void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink videoSink, int mode);

    /**
     * 订阅音频流
     * @param audioSink <p></p>
     * @param channel   <p></p>
     * @param sampleRate<p></p>
     * */
    void setupAudioSink(GameAudioSink audioSink, GameAudioChannel channel, GameAudioSampleRate sampleRate);

    /**
     * pushAudioFrame
     * @param gameAudioFrame <p></p>
     * @param nodeKey        <p></p>
     * @return boolean
     */
    boolean pushAudioFrame(GameAudioFrame gameAudioFrame, long nodeKey);

    /**
     * One call can carry several stream descriptions, one per list entry.
     */
    int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> list);

    boolean muteStream(boolean enable);

    boolean publishAudioStream(boolean pub);

    void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate);

    void setRTCVideoEventListener(RTCVideoEventListener listener);

    /**
     * Takes the engine type as EngineFactory.EngineType, and the boolean result reports whether
     * creation succeeded.
     */
    boolean createStreamingEngine(EngineFactory.EngineType type);

    void destroyStreamingEngine();

    int pullExternalAudioFrame(GameAudioFrame frame);

    /**
     * Exposes the engine a node uses.
     */
    IStreamingEngine getStreamEngine();

    void changeRotation(int rotation);

    void fixedRotation(boolean isFixed);

    void enableRotation(boolean isEnable);

    void updateResolution(int width, int height);

    void changeOversize(int oversizeWidth, int oversizeHeight);

    RoomInfo getRoomInfo();

    /**
     * Builds the SEI payload for a DelayTest command and returns it as a ByteBuffer.
     */
    ByteBuffer generateSei(DelayTest.TestCheckCmd cmd);

    boolean isMainRoom();

    /**
     * Caps size, frame rate and bitrate (bitrate in kbit); isOverride is passed through to the
     * implementation.
     */
    boolean updateVideoProfile(int maxWidth, int maxHeight, int maxFps, int maxBitrateKBit, boolean isOverride);

    void sendToClient(String clientId, int type, String msg);

    /**
     * Writes the node's state as text to the given writer.
     */
    void dump(PrintWriter writer);

    /**
     * Runtime parameters arrive as a parsed JSONObject, while setAppSei below takes its event as a
     * raw JSON string.
     */
    void setRuntimeParameters(JSONObject jsonParam);

    void setAppSei(String jsonEvent);

  void onAppLaunched(
      String appId
  );
  
    void requestKeyFrame();
}
