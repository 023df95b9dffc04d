/*
 * Adapts the streaming layer's IStreamingEngine contract onto an LMEngine instance: init builds
 * the engine and its encoder defaults, joinRoom joins a single room and publishes audio and video,
 * and the push and send methods then feed captured frames and messages into it. Capture frames
 * become LMVideoFrame plane views or texture handles, while decoded remote frames go the other way
 * through sinks installed by callFun. Engine callbacks arrive on the inner LlamaEngineListener,
 * which keeps shared state such as mAudioInfo and mUid and relays events to the
 * IStreamNodeEventHandler. Calls must follow the order init, setVideoEncodeConfigure, joinRoom,
 * with unint last.
 */
package com.android.streamengine.sllama;

import android.content.Context;
import android.opengl.GLES30;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;
import com.android.streamingengine.StreamManager.AbParse;
import com.android.streamingengine.StreamManager.EngineFactory;
import com.android.streamingengine.StreamManager.ICEInfo;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.IStreamingEngine;
import com.android.streamingengine.StreamManager.LMEncodedVideoFrameObserver;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;
import com.android.streamingengine.StreamManager.StreamingConfig;
import com.bytedance.cloudgame.sllamaengine.engine.CapFrameInfo;
import com.bytedance.cloudgame.sllamaengine.engine.ILMAudioFrameObserver;
import com.bytedance.cloudgame.sllamaengine.engine.ILMEngineEventHandler;
import com.bytedance.cloudgame.sllamaengine.engine.ILMVideoFrameObserver;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioDecoderConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioEncoderConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioFrame;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioFrameInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngine;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngineConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMLocalAudioPropertiesInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LMLocalStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRemoteStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoom;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoomConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoomStats;
import com.bytedance.cloudgame.sllamaengine.engine.LMServerConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMSubscribeConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoEncoderConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrameInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoMemoryDeleter;
import com.bytedance.cloudgame.sllamaengine.engine.LocalAudioStats;
import com.bytedance.cloudgame.sllamaengine.engine.LocalStreamStats;
import com.bytedance.cloudgame.sllamaengine.engine.LocalVideoStats;
import com.bytedance.cloudgame.sllamaengine.engine.RemoteStreamStats;
import com.bytedance.datachannelpb.MessageData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LlamaEngineImpl implements IStreamingEngine {
    private final String TAG = "LlamaEngineImpl";
    /**
     * Engine handle, null before init succeeds and after unint; the push, send and mute methods
     * return an error while it is null.
     */
    private LMEngine mLlamaEngine = null;
    private IStreamNodeEventHandler mCallbackHandler = null;
    private EngineFactory.EngineType mStreamType;

    private Context mContext;

    private String mRoomID;
    /**
     * Codec mode and codec id go into every LMVideoEncoderConfig built here; init switches the id
     * from 2 to 1 when the media provider string contains llama-webrtc, and the mode is never
     * reassigned.
     */
    private int mTargetCodecMode = 2;
    private int mTargetCodecId = 2;
    /**
     * Last remote user reported by onUserJoined; onVideoFrameSendStateChanged reports the first
     * sent frame under this id, so it is null if no user has joined yet.
     */
    private String mUid;
    private String mAppid;
    /**
     * Running capture counter: pushVideoFrame stamps each frame with its value and post-increments
     * it, so the first frame pushed gets index 0.
     */
    private long mFrameIndex = 0;
    /**
     * Latest description from setVideoEncodeConfigure; joinRoom reads it without a null check, so
     * it has to be set before joining.
     */
    private CaptureConfigure.VideoStreamDescription mVideoEncodeInfo;
    private Map<String, Object> mParameter;
    /**
     * Last video encoder config built; setVideoEncodeConfigure reuses its codec and QP values when
     * it applies a new size or bitrate.
     */
    private LMVideoEncoderConfig mVideoConfig;

    private StreamingConfig mStreamingConfig;
    /**
     * Set once joinRoom succeeds; setVideoEncodeConfigure sends new settings to the engine only
     * while this is true.
     */
    private boolean mJoinedRoom = false;
    /**
     * Remote audio format reported by onFirstRemoteAudioFrame; the remote audio observer installed
     * by callFun reads sample rate and channel count from it.
     */
    private LMAudioFrameInfo mAudioInfo;

    /**
     * Key of the joined local stream, set only after a successful joinRoom; leaveRoom skips the
     * engine call while it is null.
     */
    private LMLocalStreamKey mLocalStreamKey;

    /**
     * Encoded-frame observer created by registerLocalEncodedVideoFrameObserver; unint stops and
     * clears it.
     */
    private LMEncodedVideoFrameObserver mEncodedObserver = null;

    public LlamaEngineImpl(EngineFactory.EngineType streamType) {
        this.mStreamType = streamType;
    }

    /**
     * Creates the engine and stores the handler, config and parameters that later calls use;
     * returns -1 if engine creation fails and 0 otherwise. parameter must be non-null, and min_qp
     * and max_qp entries, when present, must be boxed Integers, since they are cast with (int).
     */
    @Override
    public int init(Context context, String appid, HWDeviceContext hwDeviceContext,
                    IStreamNodeEventHandler handler, Map<String, Object> parameter, StreamingConfig streamingConfig) {
        mContext = context;
        mCallbackHandler = handler;
        mStreamingConfig = streamingConfig;

        mAppid = appid;

        // The session id is only used in the success log line.
        String session_id = "";
        if (parameter.containsKey("session_id"))
            session_id = (String) parameter.get("session_id");

        LMEngineConfig engineConfig = null;
        String dataDir = mContext.getDataDir().getAbsolutePath();

        // The second LMEngineConfig argument is 1 when engine log upload is enabled and 0
        // otherwise; the first is the app's private data directory.
        if (streamingConfig.mIsUploadEngineLog)
            engineConfig = new LMEngineConfig(dataDir, 1, 2);
        else
            engineConfig = new LMEngineConfig(dataDir, 0, 2);

        mParameter = parameter;

        // Builds the JSON parameter string for createEngineMulti: the device id under
        // rtc.device_id and, when ICE entries exist, one object per entry. Any exception is
        // printed and the engine is still created with whatever keys were added before it.
        JSONObject jsonObject = new JSONObject();
        try {
            // A device_id key mapped to null makes requireNonNull throw, which the catch below
            // turns into a parameter string with no keys at all.
            jsonObject.put("rtc.device_id", Objects.requireNonNull(parameter.getOrDefault("device_id", "")).toString());
            if (mStreamingConfig.mIceInfos != null && !mStreamingConfig.mIceInfos.isEmpty()) {
                String localIp = mStreamingConfig.mLlamaIp;
                int localPort = mStreamingConfig.mLlamaPort;
                int localInnerPort = mStreamingConfig.mInnerLlamaPort;
                JSONArray json_info_list = new JSONArray();
                for (ICEInfo iceInfo : mStreamingConfig.mIceInfos) {
                    JSONObject jsonObj = new JSONObject();
                    // A null ISP is sent as the ordinal of ISP.ALL.
                    jsonObj.put("isp", iceInfo.isp != null ? iceInfo.isp.ordinal() : ICEInfo.ISP.ALL.ordinal());
                    jsonObj.put("inner_port", iceInfo.innerPort);
                    jsonObj.put("public_port", iceInfo.publicPort);
                    jsonObj.put("public_ip", iceInfo.publicIp != null ? iceInfo.publicIp : "");

                    // An entry is primary only when its public IP, public port and inner port all
                    // equal mLlamaIp, mLlamaPort and mInnerLlamaPort; an entry matching the IP but
                    // carrying inner port 9001 against a configured 9000 is not primary, and a
                    // null mLlamaIp makes no entry primary.
                    boolean is_primary = (localIp != null && localIp.equals(iceInfo.publicIp)
                            && iceInfo.publicPort == localPort && iceInfo.innerPort == localInnerPort);
                    jsonObj.put("is_primary", is_primary);
                    json_info_list.put(jsonObj);
                }
                jsonObject.put("ice_info_list", json_info_list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mLlamaEngineListener is initialized with the object, so it is already non-null here
        // although it is declared further down.
        mLlamaEngine = LMEngine.createEngineMulti(context, engineConfig, mLlamaEngineListener, jsonObject.toString());
        ALogUtil.i(TAG, "create Llama engine paramJson " + jsonObject.toString());
        if (mLlamaEngine == null) {
            printLog(LOG_INFO, "create Llama engine fail!");
            return -1;
        }

        if (streamingConfig.mIsBoeEnv) {
            mLlamaEngine.setRuntimeParameters("{\"enable_boe\": \"true\"}");
        }

        // QP bounds default to 18 to 36. Parameter values replace them, but if the pair fails 0 <
        // min <= max <= 55 both fall back to the defaults; for example min_qp 20 with max_qp 60
        // yields 18 to 36, while min_qp 20 alone yields 20 to 36.
        int min_qp = 18;
        int max_qp = 36;
        if (mParameter != null && mParameter.size() > 0) {
            if (mParameter.containsKey("min_qp"))
                min_qp = (int) mParameter.get("min_qp");

            if (mParameter.containsKey("max_qp"))
                max_qp = (int) mParameter.get("max_qp");

            if (min_qp <= 0 || min_qp > max_qp || max_qp > 55) {
                min_qp = 18;
                max_qp = 36;
            }
        }

        // The persist.sys.miniqp and persist.sys.maxqp properties override the range whenever both
        // are positive and maxqp >= miniqp, even over parameter values and without the 55 cap; an
        // unset property reads as 0 and leaves the range unchanged.
        int miniqp = SystemProperties.getInt("persist.sys.miniqp", 0);
        int maxqp = SystemProperties.getInt("persist.sys.maxqp", 0);
        if (miniqp > 0 && maxqp > 0 && maxqp >= miniqp) {
            min_qp = miniqp;
            max_qp = maxqp;
            ALogUtil.i(TAG, "llama create force qp " + miniqp + "-" + maxqp);
        }

        if (streamingConfig.mMediaProvider != null && streamingConfig.mMediaProvider.contains("llama-webrtc")) {
            mTargetCodecId = 1;
        }

        // Size, frame rate and bitrates are zero here; this object only carries the codec and QP
        // choice until joinRoom builds the full config from the stored stream description.
        mVideoConfig = new LMVideoEncoderConfig(0, 0, 0, 0, 0,
                mTargetCodecMode, mTargetCodecId, max_qp, min_qp);

        printLog(LOG_INFO, "create Llama engine success! sessionId:" + session_id + " isboe:" + streamingConfig.mIsBoeEnv);
        printLog(LOG_DEBUG, "use llama Version" + LMEngine.getSDKVersion());

        // When FPS analysis dumping is enabled for video the encoded-frame observer is set up at
        // once, which needs the engine created above.
        if (mStreamingConfig.mFpsAnalyzeConfig != null && mStreamingConfig.mFpsAnalyzeConfig.dumpEnable.video) {
            registerLocalEncodedVideoFrameObserver();
        }

        return 0;
    }

    /**
     * Destroys the engine, then stops the observer; a second call does nothing because both
     * references are cleared. mLlamaEngine is already null when stop() runs, so the stop
     * callback's null check skips unregistering from the destroyed engine if stop() invokes it.
     */
    @Override
    public int unint() {
        if (mLlamaEngine != null) {
            LMEngine.destroyEngineMulti(mLlamaEngine);
            mLlamaEngine = null;

            printLog(LOG_INFO, "destrpy Llama engine success!");
        }
        if (mEncodedObserver != null) {
            mEncodedObserver.stop();
            mEncodedObserver = null;
        }
        return 0;
    }

    /**
     * Joins one room, publishes stream codes 1 and 2 (the codes the mute methods use for video and
     * audio), then sets the audio and video encoder configs. Returns the engine's negative code if
     * joining fails, -3 if the audio config is rejected, -2 if the video config is rejected, else
     * 0; on -3 and -2 the room stays joined. init and setVideoEncodeConfigure must have run first.
     */
    @Override
    public int joinRoom(String roomid, String token, String userid, boolean is_audience, boolean external_video_encoder) {
        // mRoomID is recorded before the engine check, so the printLog prefix names this room from
        // here on.
        mRoomID = roomid;
        if (mLlamaEngine == null)
            return -1;

        LMRoom[] rooms = new LMRoom[1];
        // A null or empty media provider falls back to the provider name llama.
        rooms[0] = new LMRoom(roomid, userid, !TextUtils.isEmpty(mStreamingConfig.mMediaProvider) ? mStreamingConfig.mMediaProvider : "llama", null);

        // The A/B label string is parsed so its llama JSON can go into the server config.
        AbParse abParse = new AbParse();
        abParse.parse(mStreamingConfig.mRtcAbLabel);

        // Inner port range for the server config: the configured port and its upper bound.
        int[] inner_ports = new int[2];
        inner_ports[0] = mStreamingConfig.mInnerLlamaPort;
        inner_ports[1] = mStreamingConfig.mInnerLlamaPortMax;

        LMLocalStreamKey streamKey = new LMLocalStreamKey(roomid, userid);
        LMRoomConfig roomConfig = new LMRoomConfig(true, true, true);
        // The scene id falls back to the game id as a decimal string only when mStreamSceneId
        // equals the empty string; a null scene id is not equal to it and is passed through
        // unchanged.
        LMServerConfig serverConfig = new LMServerConfig(inner_ports, token, mStreamingConfig.getBizConfig().mAccountId, mStreamingConfig.getBizConfig().mProductId,
                !Objects.equals(mStreamingConfig.mStreamSceneId, "") ? mStreamingConfig.mStreamSceneId : Long.toString(mStreamingConfig.getBizConfig().mGameId),
                mAppid, mStreamingConfig.mRTCDeviceId, mStreamingConfig.mPodId,
                rooms, mStreamingConfig.mLlamaIdcName, 5000, mStreamingConfig.mLlamaIp,
                new int[]{mStreamingConfig.mLlamaPort}, abParse.llamaJson.toString(), 1, mStreamingConfig.mClientIp, mStreamingConfig.mLlamaPreJoinRoomInfo);
        int ret = mLlamaEngine.joinRoom(streamKey, roomConfig, serverConfig);
        if (ret < 0) {
            printLog(LOG_ERROR, "joinRoom error ret:" + ret);
            return ret;
        }

        // The key and flag are set only after the engine accepts the join, so leaveRoom and
        // setVideoEncodeConfigure act on a joined room only.
        mLocalStreamKey = streamKey;
        mJoinedRoom = true;

        //开启发送音视频流
        mLlamaEngine.publishStream(1);
        mLlamaEngine.publishStream(2);

        // Fixed engine codes for the published audio format; 4 is also the code setupAudioSink
        // maps from 48000 Hz.
        int llamaSampleRate = 4;
        int llamaSampleFormat = 1;
        int llamaNumChannel = 2;
        int llamaFrameDurationMs = 1;

        printLog(LOG_INFO, "llama audio param : " + llamaSampleRate + ":" + llamaSampleFormat + ":" + llamaNumChannel + ":" + llamaFrameDurationMs);
        LMAudioEncoderConfig audioEncoderConfig = new LMAudioEncoderConfig(llamaSampleRate, llamaSampleFormat, llamaNumChannel, llamaFrameDurationMs, 2);
        ret = mLlamaEngine.setAudioEncoderConfig(audioEncoderConfig);
        if (ret < 0) {
            printLog(LOG_ERROR, "setAudioEncoderConfig error ret:" + ret);
            return -3;
        }

        // Width, height, frame rate and bitrates come from the description stored by
        // setVideoEncodeConfigure, while QP and codec come from the config init prepared.
        int width = mVideoEncodeInfo.width;
        int height = mVideoEncodeInfo.height;
        int frameRate = mVideoEncodeInfo.frameRate;
        int maxKbps = mVideoEncodeInfo.maxKbps;
        int minKbps = mVideoEncodeInfo.minKbps;

        printLog(LOG_INFO, "llama video param :  " + width + ":" + height + ":" + frameRate + ":" + maxKbps + ":" + minKbps + " qp:" + mVideoConfig.mMinQp + "-" + mVideoConfig.mMaxQp
                + " codec:" + mTargetCodecId + ":" + mTargetCodecMode);
        LMVideoEncoderConfig videoEncoderConfig = new LMVideoEncoderConfig(width, height, frameRate, maxKbps, minKbps, mTargetCodecMode, mTargetCodecId,
                mVideoConfig.mMaxQp, mVideoConfig.mMinQp);

        ret = mLlamaEngine.setVideoEncoderConfig(videoEncoderConfig);

        // mVideoConfig takes the new config even when the engine rejected it, so later
        // setVideoEncodeConfigure calls copy its codec and QP either way.
        mVideoConfig = videoEncoderConfig;

        if (ret < 0) {
            return -2;
        }

        return 0;
    }

    /**
     * Leaves the room recorded by joinRoom and returns the engine's result; returns 0 without
     * calling the engine if no join succeeded.
     */
    @Override
    public int leaveRoom() {
        int ret = 0;
        if (mLocalStreamKey != null)
            ret = mLlamaEngine.leaveRoom(mLocalStreamKey);

        printLog(LOG_INFO, "leaveRoom ret:" + ret);
        return ret;
    }

    /**
     * Converts the frame, stamps it with the next capture index and pushes it, returning true only
     * when the engine returns 0. An unsupported pixel format throws IllegalArgumentException from
     * getLlamaVideoFrame instead of returning false.
     */
    @Override
    public boolean pushVideoFrame(GameVideoFrame videoFrame) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "pushVideoFrame call failed, llama engine is null ");
            return false;
        }

        LMVideoFrame llamaFrame = getLlamaVideoFrame(videoFrame);
        // The index getLlamaVideoFrame copied from the game frame is overwritten here with this
        // instance's own counter.
        CapFrameInfo capFrameInfo = llamaFrame.getCapInfo();
        if (capFrameInfo != null) {
            capFrameInfo.mPodCapFrameIndex = mFrameIndex++;
            llamaFrame.setCapInfo(capFrameInfo);
        }

        boolean result = mLlamaEngine.pushExternalVideoFrame(llamaFrame) == 0;
        // The fence exists only for texture frames and is deleted right after the push returns, so
        // the engine can only use it during pushExternalVideoFrame; deletion, like creation, needs
        // the calling thread's GL context to be current.
        if (llamaFrame.getGLSync() != 0) {
            GLES30.glDeleteSync(llamaFrame.getGLSync());
        }
        return result;
    }

    /**
     * Wraps a capture frame as an LMVideoFrame without copying pixels: raw formats become
     * ByteBuffer slices sharing the frame's buffer, and the OES texture is passed by id with its
     * EGL context, transform and a GPU fence. Engine format codes are 5 for RGBA, 1 for I420, 3
     * for NV21, 2 for NV12 and 9 for texture, with buffer type 3 for the texture and 1 otherwise.
     */
    private LMVideoFrame getLlamaVideoFrame(GameVideoFrame gameVideoFrame) {
        int pixel_format = -1;
        int buf_type = 1;
        if (gameVideoFrame.format == GameVideoFrame.PixelFormat.RGBA) {
            pixel_format = 5;
        }else if(gameVideoFrame.format == GameVideoFrame.PixelFormat.I420){
            pixel_format = 1;
        }else if(gameVideoFrame.format == GameVideoFrame.PixelFormat.NV21){
            pixel_format = 3;
        }else if(gameVideoFrame.format == GameVideoFrame.PixelFormat.NV12){
            pixel_format = 2;
        }else if(gameVideoFrame.format == GameVideoFrame.PixelFormat.TEXTURE_OES){
            // external texture input
            buf_type = 3;
            pixel_format = 9;
        }else {
            throw new IllegalArgumentException("not support pixel format");
        }

        LMVideoFrame lmVideoFrame = new LMVideoFrame(pixel_format, buf_type);

        lmVideoFrame.setWidth(gameVideoFrame.width);
        lmVideoFrame.setHeight(gameVideoFrame.height);

        //Llama 与业务层rotation定义问题
        int rotate = gameVideoFrame.rotation == 270 ? 4 : 1;
        // Only 270 degrees is mapped, to code 4; every other rotation, including 90 and 180, is
        // sent as code 1, which getGameVideoFrame reads back as 0 degrees.
        lmVideoFrame.setRotation(rotate);
        // The capture timestamp is in nanoseconds and the engine takes whole milliseconds, so
        // 1,234,567,890 ns becomes 1234 ms.
        lmVideoFrame.setTimeStampMs(TimeUnit.NANOSECONDS.toMillis(gameVideoFrame.timestamp));

        lmVideoFrame.setExternalDataInfo(gameVideoFrame.extentData);

        // With a recycler present, the engine's memory deleter returns the frame to it, so
        // recycling waits until the engine releases the frame rather than happening when this
        // method returns.
        if (gameVideoFrame.frameRecycle != null) {
            lmVideoFrame.setMemoryDeleter(new LMVideoMemoryDeleter() {
                @Override
                public void release() {
                    gameVideoFrame.frameRecycle.recycle();
                }
            });
        }

        //统一I420或NV12
        if(pixel_format == 1) {
            // Plane bounds assume tightly stacked planes with U and V each a quarter of the Y size
            // at half its stride. For stride 1280 and height 720, Y spans bytes 0 to 921600, U
            // spans 921600 to 1152000 with stride 640, and V runs from 1152000 to the end of the
            // buffer.
            gameVideoFrame.buffer.position(0);
            gameVideoFrame.buffer.limit(gameVideoFrame.buffer.capacity());

            int y_size = gameVideoFrame.stride * gameVideoFrame.height;
            int u_size = y_size / 4;
            int y_stride = gameVideoFrame.stride;
            int u_stride = gameVideoFrame.stride / 2;

            // y plane
            gameVideoFrame.buffer.position(0);
            // slice() covers position to limit, so each plane is bounded by moving the limit to
            // its end and the position to its start before slicing.
            gameVideoFrame.buffer.limit(y_size);
            lmVideoFrame.setPlaneData(0, gameVideoFrame.buffer.slice());
            lmVideoFrame.setPlaneStride(0, y_stride);

            // u plane
            gameVideoFrame.buffer.limit(y_size + u_size);
            gameVideoFrame.buffer.position(y_size);
            lmVideoFrame.setPlaneData(1, gameVideoFrame.buffer.slice());
            lmVideoFrame.setPlaneStride(1, u_stride);

            // v plane
            gameVideoFrame.buffer.limit(gameVideoFrame.buffer.capacity());
            gameVideoFrame.buffer.position(y_size + u_size);
            lmVideoFrame.setPlaneData(2, gameVideoFrame.buffer.slice());
            lmVideoFrame.setPlaneStride(2, u_stride);

            // Position and limit are restored so the caller sees the whole buffer again; the
            // slices keep their own bounds.
            gameVideoFrame.buffer.position(0);
            gameVideoFrame.buffer.limit(gameVideoFrame.buffer.capacity());
        } else if(pixel_format == 2 || pixel_format == 3){
            // NV12 (and NV21, VU instead of UV) is a full-size Y plane followed by one interleaved
            // chroma plane half its size, with the same row stride as Y. For stride 1280 and height
            // 720, it covers bytes 921600 up to 1382400.
            int y_size = gameVideoFrame.stride * gameVideoFrame.height;
            int u_size = y_size / 2;
            int y_stride = gameVideoFrame.stride;
            int u_stride = gameVideoFrame.stride;

            // y plane
            gameVideoFrame.buffer.position(0);
            gameVideoFrame.buffer.limit(y_size);
            lmVideoFrame.setPlaneData(0, gameVideoFrame.buffer.slice());
            lmVideoFrame.setPlaneStride(0, y_stride);

            // uv plane
            gameVideoFrame.buffer.limit(y_size + u_size);
            gameVideoFrame.buffer.position(y_size);
            lmVideoFrame.setPlaneData(1, gameVideoFrame.buffer.slice());
            lmVideoFrame.setPlaneStride(1, y_stride);

            // Restores the full view after slicing, as in the I420 branch.
            gameVideoFrame.buffer.position(0);
            gameVideoFrame.buffer.limit(gameVideoFrame.buffer.capacity());
        } else if(pixel_format == 5){
            // RGBA is one packed plane, the whole buffer.
            gameVideoFrame.buffer.position(0);
            gameVideoFrame.buffer.limit(gameVideoFrame.buffer.capacity());
            lmVideoFrame.setPlaneData(0, gameVideoFrame.buffer.slice());
            lmVideoFrame.setPlaneStride(0, gameVideoFrame.stride);
        } else if(pixel_format == 9){
            // The fence marks the GPU commands issued so far on this thread's current GL context,
            // letting a consumer wait until the texture is fully drawn; it needs a current OpenGL
            // ES 3 context and pushVideoFrame deletes it.
            long glSync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            lmVideoFrame.setEGLContext(gameVideoFrame.eglContext14);
            lmVideoFrame.setTextureId(gameVideoFrame.textureId);
            lmVideoFrame.setTextureMatrix(gameVideoFrame.transform);
            lmVideoFrame.setGLSync(glSync);
        } else {
            ALogUtil.e(TAG, "not support frame pixel format!");
        }

        // Pod timing fields go from nanoseconds to microseconds by integer division, so 5,000,999
        // ns becomes 5000 us; the hand-off time is read from System.nanoTime at this point.
        CapFrameInfo capFrameInfo = new CapFrameInfo(gameVideoFrame.mSeiDetectId, gameVideoFrame.mPodRecvDetectNano / 1000, gameVideoFrame.mPodCapFrameNano / 1000,
                System.nanoTime() / 1000, gameVideoFrame.mPodRgb2YuvBeginNano / 1000, gameVideoFrame.mPodRgb2YuvEndNano / 1000, gameVideoFrame.mPodCapFrameIndex);
        lmVideoFrame.setCapInfo(capFrameInfo);

        return lmVideoFrame;
    }

    /**
     * Builds a GameVideoFrame over a decoded engine frame for a remote video sink. Rotation codes
     * 1 to 4 map to 0, 90, 180 and 270 degrees and any other code to 0, and an unknown pixel
     * format is reported as I420. Plane buffers are taken as returned by getPlaneData and strides
     * come from getPlaneLineSize.
     */
    private static GameVideoFrame getGameVideoFrame(LMVideoFrame videoFrame) {
        GameVideoFrame gameVideoFrame = new GameVideoFrame();
        gameVideoFrame.width = videoFrame.getWidth();
        gameVideoFrame.height = videoFrame.getHeight();

        if(videoFrame.getRotation() == 1)
            gameVideoFrame.rotation = 0;
        else if(videoFrame.getRotation() == 2)
            gameVideoFrame.rotation = 90;
        else if(videoFrame.getRotation() == 3)
            gameVideoFrame.rotation = 180;
        else if(videoFrame.getRotation() == 4)
            gameVideoFrame.rotation = 270;
        else
            gameVideoFrame.rotation = 0;

        gameVideoFrame.extentData = videoFrame.getExternalDataInfo();

        switch (videoFrame.getPixelFormat()) {
            case 1:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.I420;
                break;
            case 2:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.NV12;
                break;
            case 3:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.NV21;
                break;
            case 5:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.RGBA;
                break;
            default:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.I420;
                break;

        }

        // The plane arrays are sized from the engine's own plane count, so they follow whatever
        // layout the engine reports.
        gameVideoFrame.planes = videoFrame.getNumberOfPlanes();
        gameVideoFrame.dataOfPlanes = new ByteBuffer[gameVideoFrame.planes];
        gameVideoFrame.strideOfPlanes = new int[gameVideoFrame.planes];
        for (int i = 0; i < gameVideoFrame.planes; i++) {
            gameVideoFrame.dataOfPlanes[i] = videoFrame.getPlaneData(i);
            gameVideoFrame.strideOfPlanes[i] = videoFrame.getPlaneLineSize(i);
        }
        return gameVideoFrame;
    }

    /**
     * Wraps the frame's byte array in a new LMAudioFrame of the same length and pushes it,
     * returning true only when the engine returns 0.
     */
    @Override
    public boolean pushAudioFrame(GameAudioFrame audioFrame) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "pushAudioFrame call failed, llama engine is null ");
            return false;
        }

        LMAudioFrame audio_frame = new LMAudioFrame(audioFrame.buffer.length);
        audio_frame.setData(audioFrame.buffer);

        // Capture and push times are both taken now, in microseconds, from two separate monotonic
        // nanoTime reads, so the push time is never earlier than the capture time.
        audio_frame.setCaptureTsUs(System.nanoTime() / 1000);
        audio_frame.setPushTsUs(System.nanoTime() / 1000);

        int ret = mLlamaEngine.pushExternalAudioFrame(audio_frame);
        return ret == 0;
    }

    /**
     * Addresses the message to uid in the room recorded by joinRoom; before any joinRoom the room
     * id is null.
     */
    @Override
    public long sendMessage(String uid, String message, long seqid) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "sendMessage call failed, llama engine is null ");
            return -1;
        }

        LMRemoteStreamKey remoteStreamKey = new LMRemoteStreamKey(mRoomID, uid);

        // With protobuf support the JSON text is converted to binary, and if that fails nothing is
        // sent and -1 is returned. Otherwise this returns 0, not the send result.
        if (mStreamingConfig != null && mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] dataChannelBinaryMessage = MessageData.fromJson(message);
            if (dataChannelBinaryMessage != null) {
                mLlamaEngine.sendUserBinaryMessage(remoteStreamKey, dataChannelBinaryMessage, 0);
            } else {
                printLog(LOG_ERROR, "fromJson failed.");
                return -1;
            }
        }else{
            mLlamaEngine.sendUserMessage(remoteStreamKey, message, 0);
        }

        return 0;
    }

    /**
     * Mutes by unpublishing stream code 1 and unmutes by publishing it again; the engine's result
     * is ignored and 0 returned.
     */
    @Override
    public int muteLocalVideoStream(boolean isMute) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteLocalVideoStream call failed, llama engine is null ");
            return -1;
        }

        if (isMute) {
            mLlamaEngine.unpublishStream(1);
        } else {
            mLlamaEngine.publishStream(1);
        }

        return 0;
    }

    /**
     * Same as muteLocalVideoStream for stream code 2, the code onUserPublishStream maps to audio.
     */
    @Override
    public int muteLocalAudioStream(boolean isMute) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteLocalAudioStream call failed, llama engine is null ");
            return -1;
        }

        if (isMute) {
            mLlamaEngine.unpublishStream(2);
        } else {
            mLlamaEngine.publishStream(2);
        }

        return 0;
    }

    /**
     * Only logs; no remote video muting reaches the engine, yet 0 is returned when the engine
     * exists.
     */
    @Override
    public int muteRemoteVideoStream(boolean mute) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteRemoteVideoStream call failed, llama engine is null ");
            return -1;
        }
        printLog(LOG_ERROR, "muteRemoteVideoStream no support");
        return 0;
    }

    /**
     * Only logs, like muteRemoteVideoStream, and returns 0 when the engine exists.
     */
    @Override
    public int muteRemoteAudioStream(boolean mute) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteRemoteAudioStream call failed, llama engine is null ");
            return -1;
        }
        printLog(LOG_ERROR, "muteRemoteAudioStream no support");
        return 0;
    }

    /**
     * Uses only the first description; an empty list throws IndexOutOfBoundsException. Before
     * joinRoom the description is just stored for it; after a join it is applied at once with
     * mVideoConfig's codec and QP, returning -1 if the engine rejects it, and mVideoConfig itself
     * is not replaced.
     */
    @Override
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions) {
        CaptureConfigure captureConfigure = new CaptureConfigure();

        printLog(LOG_INFO, "setVideoEncodeConfigure " + videoStreamDescriptions.get(0));

        captureConfigure.videoStreamDescriptions.add(videoStreamDescriptions.get(0));
        mVideoEncodeInfo = videoStreamDescriptions.get(0);

        if (mLlamaEngine != null && mJoinedRoom) {
            LMVideoEncoderConfig videoEncoderConfig = new LMVideoEncoderConfig(mVideoEncodeInfo.width, mVideoEncodeInfo.height, mVideoEncodeInfo.frameRate, mVideoEncodeInfo.maxKbps, mVideoEncodeInfo.minKbps,
                    mVideoConfig.mCodecMode, mVideoConfig.mCodecId, mVideoConfig.mMaxQp, mVideoConfig.mMinQp);

            int ret = mLlamaEngine.setVideoEncoderConfig(videoEncoderConfig);
            if (ret < 0) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Only logs and returns 0.
     */
    @Override
    public int renewToken(String token) {
        printLog(LOG_ERROR, "renewToken no support");
        return 0;
    }

    @Override
    public void setMinRenderFps(int fps) {

    }

    @Override
    public void changeRotation(int rotation) {

    }

    /**
     * Publishes or unpublishes stream code 3, apart from the codes 1 and 2 that joinRoom
     * publishes; the engine must already exist.
     */
    @Override
    public void publish(boolean enable) {
        if (enable)
            mLlamaEngine.publishStream(3);
        else
            mLlamaEngine.unpublishStream(3);
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener rtcAudioEventListener, GameAudioChannel gameAudioChannel, GameAudioSampleRate gameAudioSampleRate) {

    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener rtcVideoEventListener) {

    }

    @Override
    public void enableAutoSubscribe(boolean auto) {

    }

    /**
     * Dispatches named calls with positional arguments: setupRemoteVideoSink expects a
     * GameStreamInfo, a GameVideoSink and a boxed Integer format, and setupAudioSink expects a
     * GameAudioSink, a GameAudioChannel and a GameAudioSampleRate. Unknown names return -1 and
     * both known names return 0; a null sink unregisters the matching engine observer.
     */
    @Override
    public long callFun(String funName, Object[] objects) {
        if ("setupRemoteVideoSink".equals(funName)) {
            printLog(LOG_INFO, "callFun:" + funName);

            GameStreamInfo streamInfo = (GameStreamInfo) objects[0];
            GameVideoSink gameVideoSink = (GameVideoSink) objects[1];
            // The format is only logged; frames reach the sink in whatever format the engine
            // decoded.
            int format = (int) objects[2];

            printLog(LOG_INFO, "callFun:" + funName + " streamInfo:" + streamInfo + " pixelFormat:" + format + " videoSink:" + gameVideoSink);

            if (gameVideoSink == null) {
                mLlamaEngine.registerVideoFrameObserver(null);
            } else {
                mLlamaEngine.registerVideoFrameObserver(new ILMVideoFrameObserver() {
                    @Override
                    public void onLocalVideoFrame(LMVideoFrame videoFrame) {

                    }

                    @Override
                    public void onRemoteVideoFrame(LMRemoteStreamKey streamKey, LMVideoFrame videoFrame) {
                        // Exceptions from conversion or from the sink are caught and logged so
                        // they do not propagate into the engine's callback.
                        try {
                            ALogUtil.i(TAG, "onRemoteVideoFrame : " + streamKey + " width:" + videoFrame.getWidth() + " height:" + videoFrame.getHeight());
                            if (gameVideoSink != null)
                                gameVideoSink.onFrame(getGameVideoFrame(videoFrame));
                        } catch (Exception e) {
                            e.printStackTrace();
                            printLog(LOG_INFO, "callFun:" + funName + " OnRemoteVideoFrame:" + streamKey + " exp:" + e.toString());
                        }

                    }
                });
            }
        } else if ("setupAudioSink".equals(funName)) {
            GameAudioSink audioSink = (GameAudioSink) objects[0];
            GameAudioChannel audioChannel = (GameAudioChannel) objects[1];
            GameAudioSampleRate audioSampleRate = (GameAudioSampleRate) objects[2];
            printLog(LOG_INFO, "callFun:" + funName + " channel:" + audioChannel + " sampleRate:" + audioSampleRate);

            // With no engine the audio sink is ignored, and 0 is still returned.
            if (mLlamaEngine != null) {
                if (audioSink == null) {
                    mLlamaEngine.registerAudioFrameObserver(null);
                } else {
                    // Decoder sample rate codes are 1 for 8000 Hz, 2 for 16000 Hz and 4 for 48000
                    // Hz, and any other rate keeps the default 4; any channel setting other than
                    // mono keeps 2 channels.
                    int sampleRate = 4;//默认48k
                    int channels = 2;//默认立体声
                    if (audioChannel == GameAudioChannel.AUDIO_CHANNEL_MONO)
                        channels = 1;

                    if (audioSampleRate == GameAudioSampleRate.AUDIO_SAMPLE_RATE_8000)
                        sampleRate = 1;
                    else if (audioSampleRate == GameAudioSampleRate.AUDIO_SAMPLE_RATE_16000)
                        sampleRate = 2;
                    else if (audioSampleRate == GameAudioSampleRate.AUDIO_SAMPLE_RATE_48000)
                        sampleRate = 4;

                    LMAudioDecoderConfig audioDecoderConfig = new LMAudioDecoderConfig(sampleRate, channels);
                    mLlamaEngine.setAudioDecoderConfig(audioDecoderConfig);

                    mLlamaEngine.registerAudioFrameObserver(new ILMAudioFrameObserver() {

                        @Override
                        public void onRemoteAudioFrame(LMRemoteStreamKey streamKey, LMAudioFrame audioFrame) {
                            GameAudioChannel gameAudioChannel = GameAudioChannel.AUDIO_CHANNEL_STEREO;

                            GameAudioSampleRate gameAudioSampleRate;
                            // Frames are described from mAudioInfo, stored by
                            // onFirstRemoteAudioFrame, not from the decoder config set above, so
                            // that callback must have run first. Codes 4, 2 and 1 are mapped; a
                            // frame reported with any other code is logged and dropped.
                            if (mAudioInfo.sampleRate == 4)
                                gameAudioSampleRate = GameAudioSampleRate.AUDIO_SAMPLE_RATE_48000;
                            else if (mAudioInfo.sampleRate == 2)
                                gameAudioSampleRate = GameAudioSampleRate.AUDIO_SAMPLE_RATE_16000;
                            else if (mAudioInfo.sampleRate == 1)
                                gameAudioSampleRate = GameAudioSampleRate.AUDIO_SAMPLE_RATE_8000;
                            else {
                                printLog(LOG_ERROR, "mAudioInfo.sampleRate error sampleRate: " + mAudioInfo.sampleRate);
                                return;
                            }

                            // A channel code other than 1 or 2 leaves the frame marked stereo.
                            if (mAudioInfo.channels == 1)
                                gameAudioChannel = GameAudioChannel.AUDIO_CHANNEL_MONO;
                            else if (mAudioInfo.channels == 2)
                                gameAudioChannel = GameAudioChannel.AUDIO_CHANNEL_STEREO;

                            // The sink receives the engine's data array at offset 0, tagged with
                            // buffer type SHORT.
                            GameAudioFrame gameAudioFrame = new GameAudioFrame(audioFrame.getData(),
                                    0,
                                    gameAudioSampleRate,
                                    gameAudioChannel);
                            gameAudioFrame.type = GameAudioFrame.bufferType.SHORT;

                            audioSink.onAudioFrame(gameAudioFrame);
                        }

                        // Recorded local audio is only logged, not forwarded to the sink.
                        @Override
                        public void onRecordAudioFrame(LMAudioFrame audioFrame) {
                            ALogUtil.i(TAG, "onRemoteAudioFrame frame:" + audioFrame);
                        }
                    });
                }
            }
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * Level selectors for printLog; as instance fields they are set during construction, before
     * any method can use them.
     */
    private int LOG_INFO = 0;
    private int LOG_DEBUG = 1;
    private int LOG_ERROR = 2;

    /**
     * Prefixes each line with the current room id, null before joinRoom, and routes LOG_INFO to
     * info, LOG_DEBUG to debug and any other type to error level.
     */
    private void printLog(int type, String log) {
        String log_str = "[room:" + mRoomID + "] " + log;
        if (type == LOG_INFO) {
            ALogUtil.i(TAG, log_str);
        } else if (type == LOG_DEBUG) {
            ALogUtil.d(TAG, log_str);
        } else {
            ALogUtil.e(TAG, log_str);
        }
    }

    /**
     * Created with the object so that init can pass it to createEngineMulti.
     */
    private LlamaEngineListener mLlamaEngineListener = new LlamaEngineListener();

    /**
     * Non-static inner class, so every callback reads and writes this engine's fields such as
     * mCallbackHandler, mUid and mAudioInfo. Callbacks other than the two message ones call
     * mCallbackHandler without a null check; init stores it before creating the engine, so it is
     * set whenever the engine exists.
     */
    class LlamaEngineListener implements ILMEngineEventHandler {
        public static final String EVENT_Llama_COMMON = "llama_server";

        @Override
        public void onConnectionStateChanged(LMRemoteStreamKey streamKey, int state, int reason) {
            printLog(LOG_INFO, "onConnectionStateChanged state:" + state + " reason:" + reason);
        }

        @Override
        public void onNetworkTypeChanged(int type) {
            printLog(LOG_INFO, "onNetworkTypeChanged type:" + type);
        }

        /**
         * Only the error code is forwarded; the type and room id are just logged.
         */
        @Override
        public void onError(String roomId, int errorType, int errorCode) {
            printLog(LOG_ERROR, "error " + errorType + " " + errorCode + " roomid:" + roomId);
            mCallbackHandler.onError(errorCode);
        }

        /**
         * extraInfo is optional JSON; elapsed and join_type each stay 0 when absent, null or
         * non-numeric, and both stay 0 if the text cannot be parsed. For example
         * {"elapsed":120,"join_type":1} reports cost 120 and join type 1.
         */
        @Override
        public void onRoomStateChanged(LMLocalStreamKey stream_key, int state, String extraInfo) {
            int join_type = 0;
            int cost = 0;
            if (!TextUtils.isEmpty(extraInfo)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraInfo);
                    if (jsonObject.has("elapsed") && !jsonObject.isNull("elapsed")) {
                        cost = jsonObject.getInt("elapsed");
                    }

                    if (jsonObject.has("join_type") && !jsonObject.isNull("join_type")) {
                        join_type = jsonObject.getInt("join_type");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            printLog(LOG_INFO, "onJoinRoomResult: " + state + " joinType: " + join_type + " elapsed: " + cost + " extraInfo: " + extraInfo);
            mCallbackHandler.onJoinRoomResult(stream_key.roomId, stream_key.userId, state, join_type, cost);
        }

        /**
         * Records the joining user in mUid after notifying the handler, so a later
         * first-sent-frame event names the most recent joiner.
         */
        @Override
        public void onUserJoined(LMRemoteStreamKey stream_key, int elapsed) {
            printLog(LOG_INFO, "onUserJoined uid = " + stream_key.userId + " roomid:" + stream_key.roomId);
            mCallbackHandler.onUserJoined(stream_key.userId, elapsed);
            mUid = stream_key.userId;
        }

        @Override
        public void onUserLeave(LMRemoteStreamKey stream_key, int reason) {
            printLog(LOG_INFO, "onUserOffline uid = " + stream_key.userId + " reason = " + reason);
            mCallbackHandler.onUserLeave(stream_key.userId, reason);
        }

        /**
         * Engine stream type 1 is reported as video, 2 as audio and any other code as both.
         */
        @Override
        public void onUserPublishStream(LMRemoteStreamKey stream_key, int type) {
            printLog(LOG_INFO, "onPublishStream, type : " + type);
            GameMediaStreamType streamType;
            if (type == 1)
                streamType = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_VIDEO;
            else if (type == 2)
                streamType = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_AUDIO;
            else
                streamType = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_BOTH;
            mCallbackHandler.onUserPublishStream(stream_key.userId, streamType);
        }

        /**
         * Same type mapping as onUserPublishStream, with the engine's reason passed through.
         */
        @Override
        public void onUserUnPublishStream(LMRemoteStreamKey stream_key, int type, int reason) {
            printLog(LOG_INFO, "onUserUnPublishStream  " + stream_key.userId + " type:" + type + " reason:" + reason);
            GameMediaStreamType gameMediaStreamType;
            if (type == 1)
                gameMediaStreamType = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_VIDEO;
            else if (type == 2)
                gameMediaStreamType = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_AUDIO;
            else
                gameMediaStreamType = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_BOTH;
            mCallbackHandler.onUserUnPublishStream(stream_key.userId, gameMediaStreamType, reason);
        }

        @Override
        public void onStreamSubscribed(LMRemoteStreamKey lmRemoteStreamKey, int subscribeState, LMSubscribeConfig lmSubscribeConfig) {

        }

        @Override
        public void onVideoFramePlayStateChanged(LMRemoteStreamKey lmRemoteStreamKey, String metaData, int firstFramePlayState) {

        }

        /**
         * Reports a GameStreamInfo built from the stream's room and user; the frame info itself is
         * only logged.
         */
        @Override
        public void onFirstRemoteVideoFrameDecoded(LMRemoteStreamKey stream_key, LMVideoFrameInfo lmVideoFrameInfo) {
            printLog(LOG_INFO, "onFirstRemoteVideoFrameDecoded  " + stream_key.userId + "," + lmVideoFrameInfo);
            GameStreamInfo info = new GameStreamInfo(stream_key.roomId, stream_key.userId, 0);
            mCallbackHandler.onFirstRemoteVideoFrameDecoded(info);
        }

        @Override
        public void onFirstRemoteVideoFrameRendered(LMRemoteStreamKey lmRemoteStreamKey, LMVideoFrameInfo lmVideoFrameInfo) {

        }

        @Override
        public void onRemoteVideoSizeChanged(LMRemoteStreamKey lmRemoteStreamKey, LMVideoFrameInfo lmVideoFrameInfo) {

        }

        /**
         * Stores the first frame's format for the audio sink observer in callFun; a later call
         * replaces it.
         */
        @Override
        public void onFirstRemoteAudioFrame(LMRemoteStreamKey stream_key, LMAudioFrameInfo audioFrameInfo) {
            printLog(LOG_INFO, "onFirstRemoteAudioFrame stream_key room_id:" + stream_key.roomId + ", user_id: " + stream_key.userId
                    + ", info sampleRate: " + audioFrameInfo.sampleRate + ", channels: " + audioFrameInfo.channels + ", bitsPerSample: "
                    + audioFrameInfo.bitsPerSample + ", frameBytes: " + audioFrameInfo.frameBytes + ", frameDurationMs: " + audioFrameInfo.frameDurationMs);
            mAudioInfo = audioFrameInfo;
        }

        @Override
        public void onLocalVideoStateChanged(int state, int error) {

        }

        @Override
        public void onFirstLocalVideoFrameCaptured(LMVideoFrameInfo lmVideoFrameInfo) {

        }

        /**
         * Only state 1 is forwarded, as the first sent video frame, attributed to the last joined
         * remote user in mUid.
         */
        @Override
        public void onVideoFrameSendStateChanged(int state) {
            printLog(LOG_INFO, "[roomid:" + mRoomID + "]onVideoFrameSendStateChanged state " + state);
            if (state == 1) {
                mCallbackHandler.onFirstVideoFrameSend(mUid);
            }
        }

        @Override
        public void onAudioRouteChanged(int route) {

        }

        @Override
        public void onLocalAudioPropertiesReport(LMLocalAudioPropertiesInfo[] lmLocalAudioPropertiesInfos) {

        }

        @Override
        public void onLocalAudioStateChanged(int state, int error) {

        }

        @Override
        public void onFirstLocalAudioFrameCaptured(LMAudioFrameInfo lmAudioFrameInfo) {

        }

        @Override
        public void onUserMessageReceived(LMRemoteStreamKey stream_key, String message) {
            if (mCallbackHandler != null)
                mCallbackHandler.onUserMessageReceived(stream_key.userId, message);
        }

        /**
         * ByteBuffer.wrap shares the engine's byte array instead of copying it.
         */
        @Override
        public void onUserBinaryMessageReceived(LMRemoteStreamKey stream_key, byte[] bytes) {
            if (mCallbackHandler != null)
                mCallbackHandler.onUserBinaryMessageReceived(stream_key.userId, ByteBuffer.wrap(bytes));
        }

        @Override
        public void onSEIMessageReceived(LMRemoteStreamKey lmRemoteStreamKey, byte[] bytes) {

        }

        @Override
        public void onRemoteStreamStats(LMRemoteStreamKey lmRemoteStreamKey, RemoteStreamStats remoteStreamStats) {

        }

        /**
         * Converts selected local audio and video stats into
         * {"onLocalStreamStats":{"audioStats":{...},"videoStats":{...}}} for the handler, with
         * targetKBitrate and targetFrameRate always sent as 0. Any exception, such as a null
         * audioStats or videoStats, is logged and that report is dropped.
         */
        @Override
        public void onLocalStreamStats(LocalStreamStats lmLocalStreamStats) {
            if (lmLocalStreamStats == null)
                return;

            try {
                JSONObject jsonObject = new JSONObject();

                //audio
                LocalAudioStats audioStats = lmLocalStreamStats.audioStats;
                //video
                LocalVideoStats videoStats = lmLocalStreamStats.videoStats;

                JSONObject audioObject = new JSONObject();
                audioObject.put("audioLossRate", audioStats.audioLossRate);
                audioObject.put("sendKBitrate", audioStats.sendKBitrate);
                audioObject.put("recordSampleRate", audioStats.recordSampleRate);
                audioObject.put("statsInterval", audioStats.statsInterval);
                audioObject.put("rtt", audioStats.rtt);
                audioObject.put("numChannels", audioStats.numChannels);
                audioObject.put("sentSampleRate", audioStats.sentSampleRate);
                jsonObject.put("audioStats", audioObject);

                JSONObject videoObject = new JSONObject();
                videoObject.put("sentKBitrate", videoStats.sentKBitrate);
                videoObject.put("inputFrameRate", videoStats.inputFrameRate);
                videoObject.put("sentFrameRate", videoStats.sentFrameRate);
                videoObject.put("encoderOutputFrameRate", videoStats.encoderOutputFrameRate);
                videoObject.put("targetKBitrate", 0);
                videoObject.put("targetFrameRate", 0);
                videoObject.put("statsInterval", videoStats.statsInterval);
                videoObject.put("videoLossRate", videoStats.videoLossRate);
                videoObject.put("rtt", videoStats.rtt);
                videoObject.put("encodedBitrate", videoStats.encodedBitrate);
                videoObject.put("encodedFrameWidth", videoStats.encodedFrameWidth);
                videoObject.put("encodedFrameHeight", videoStats.encodedFrameHeight);
                videoObject.put("encodedFrameCount", videoStats.encodedFrameCount);
                videoObject.put("codecType", videoStats.codecType);
                videoObject.put("isPSNROn", videoStats.isPSNROn);

                JSONObject statsObject = new JSONObject();
                statsObject.put("audioStats", audioObject);
                statsObject.put("videoStats", videoObject);

                JSONObject retJSONObject = new JSONObject();
                retJSONObject.put("onLocalStreamStats", statsObject);

                mCallbackHandler.onStreamInfo(retJSONObject);
            } catch (Exception e) {
                printLog(LOG_ERROR, e.toString());
                return;
            }
        }

        @Override
        public void onRoomStats(LMRoomStats lmRoomStats) {

        }

        /**
         * Log reports are forwarded as an onLogReport event; handler exceptions are printed and
         * swallowed.
         */
        @Override
        public void onLogReport(String roomid, String log) {
            try {
                mCallbackHandler.onEvent("onLogReport", log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLeaveRoom(LMRoomStats lmRoomStats) {

        }

        /**
         * The wanted frame rate is truncated to an int, so 59.94 becomes 59; a null frame rate
         * would throw when unboxed.
         */
        @Override
        public void onUpdateResolutionOrFramerateWanted(int width, int height, Double targetFramerate) {
            ALogUtil.i(TAG, "onUpdateResolutionOrFramerateWanted width: "+width+" height: "+height+" target_framerate: "+targetFramerate);
            mCallbackHandler.onCaptureConfig(width, height, targetFramerate.intValue());
        }

        /**
         * Wraps the report as {"op":"llama_stats","data":{"log_type":roomId,"log_data":json}};
         * json is added as a string property, so it arrives escaped rather than nested, and the
         * roomId argument lands in log_type.
         */
        @Override
        public void onLogReportDirect(String roomId, String json) {
            Gson gson = new Gson();
            JsonObject root = new JsonObject();

            root.addProperty("op", "llama_stats");

            JsonObject data = new JsonObject();
            data.addProperty("log_type", roomId);
            data.addProperty("log_data", json);
            root.add("data", data);

            // 将 JSON 对象转换为字符串
            String jsonString = gson.toJson(root);

            mCallbackHandler.onLogReportDirect(roomId, jsonString);
        }
    }

    /**
     * Unlike sendMessage, returns the engine's send result and skips the protobuf conversion; the
     * room is the one recorded by joinRoom.
     */
    @Override
    public long sendBinaryMessage(String uid, byte[] buffer) {
        if (mLlamaEngine == null) {
            printLog(LOG_ERROR, "sendBinaryMessage call failed, llama engine is null ");
            return -1;
        }

        LMRemoteStreamKey remoteStreamKey = new LMRemoteStreamKey(mRoomID, uid);

        return mLlamaEngine.sendUserBinaryMessage(remoteStreamKey, buffer, 0);
    }

    @Override
    public void setRuntimeParameters(JSONObject json) {

    }

    @Override
    public void setSeiInfo(String seiInfo) {

    }

    /**
     * Makes sure the encoded-frame observer exists and is registered with the engine, creating and
     * starting it when none exists; no key-frame call is made here.
     */
    @Override
    public void requestKeyFrame() {
        ALogUtil.i(TAG, "registerLocalEncodedVideoFrameObserver");
        if (mLlamaEngine == null) {
            ALogUtil.i(TAG, "registerLocalEncodedVideoFrameObserver failed, llama engine is null");
            return;
        }

        if(mEncodedObserver == null)
            registerLocalEncodedVideoFrameObserver();

        if (mEncodedObserver != null)
            mLlamaEngine.registerLocalEncodedVideoFrameObserver(mEncodedObserver);
    }

    /**
     * Entry point for encoded frames; LMEncodedVideoFrameObserver is constructed with this
     * instance, and frames go to the handler unchanged when one is set.
     */
    public void onEncodedVideoFrame(byte[] data, long pts, long dts, int width, int height, int codec_id, int frame_type, int rotation) {
        if (mCallbackHandler != null) {
            mCallbackHandler.onEncodedVideoFrame(data, pts, dts, width, height, codec_id, frame_type, rotation);
        }
    }

    /**
     * Creates and starts the observer with the FPS analysis config and registers it with the
     * engine, so init must already have created the engine and stored mStreamingConfig. The stop
     * callback unregisters the observer, skipping that once the engine has been destroyed.
     */
    private void registerLocalEncodedVideoFrameObserver() {
        mEncodedObserver = new LMEncodedVideoFrameObserver(this, mStreamingConfig.mFpsAnalyzeConfig);
        if (mEncodedObserver != null) {
            mEncodedObserver.setStopCallback(new Runnable() {
                @Override
                public void run() {
                    if (mLlamaEngine != null) {
                        mLlamaEngine.registerLocalEncodedVideoFrameObserver(null);
                    }
                }
            });

            mEncodedObserver.start();
            mLlamaEngine.registerLocalEncodedVideoFrameObserver(mEncodedObserver);
        }
    }
}
