/*
 * Adapts the streaming-engine interface onto an RTC SDK, so a cloud game's captured frames and
 * messages reach one remote room. init builds a JSON parameter tree from the caller's map and
 * system properties, then creates the engine. setVideoEncodeConfigure stores the first stream
 * description, which joinRoom reapplies before it creates and joins a room. The push, send, mute,
 * publish and callFun methods then act on the engine or the room. unint tears them down. The
 * volatile mHasPushStream flag records whether a join was issued, so joinRoom and unint know
 * whether the room must be left first.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;
import android.opengl.GLES30;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.datachannelpb.MessageData;
import com.android.streamingengine.StreamManager.EncodedVideoFrameObserver;
import com.ss.bytertc.engine.IAudioFrameObserver;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoEncoderConfig;
import com.ss.bytertc.engine.VideoStreamDescription;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioFrameCallbackMethod;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.handler.IExternalVideoEncoderEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.IVideoSink;
import com.ss.bytertc.engine.video.RemoteVideoRenderPosition;
import com.ss.bytertc.engine.video.RemoteVideoSinkConfig;
import com.ss.bytertc.engine.video.VideoCaptureConfig;
import com.ss.bytertc.engine.video.VideoFrame;
import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.cgengine.NativeEngine.RTCAudioEventListener;
import com.volcengine.cloudgame.cgengine.NativeEngine.RTCVideoEventListener;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one engine and at most one live room at a time; room-level methods return -1 or do nothing
 * while mRtcRoom is null.
 */
public class ByteRTCEngineImpl implements IStreamingEngine{
    private RTCVideo mRtcVideo;
    private RTCRoom mRtcRoom;
    private EncodedVideoFrameObserver mEncodedObserver = null;
    private IExternalVideoEncoderEventHandler mVideoEncoderHandler=null;
    private String mRoomId = null;
    private RtcEventHandler mEventHandler;
    private StreamingConfig mStreamingConfig;
    /**
     * Set true as soon as joinRoom issues the join request, not when the SDK reports success;
     * cleared by leaveRoom, unint and a rejoin.
     */
    private volatile boolean mHasPushStream = false;
    /**
     * Only written by changeRotation and only read into joinRoom's log line.
     */
    private int mRotation = 0;
    /**
     * Read once per joinRoom into the room config, so enableAutoSubscribe must run before the join
     * to take effect.
     */
    private boolean mIsAutoSub;
    private static final String TAG = "ByteRTCEngineImpl";
    /**
     * First description passed to setVideoEncodeConfigure; joinRoom dereferences it, so it must be
     * set before any join.
     */
    private EncodeConfigure.VideoStreamDescription mVideoEncodeInfo=null;

    /**
     * Returns 0 on success and -1 when the SDK returns no engine; hwContext must be non-null
     * because its eglCtx is handed to the engine.
     */
    public int init(Context context, String appid, HWDeviceContext hwContext,IStreamNodeEventHandler eventHandler,
                    Object videohandler , Map<String, Object> par, StreamingConfig streamingConfig) {
        mEventHandler=new RtcEventHandler(eventHandler);
        mVideoEncoderHandler=(IExternalVideoEncoderEventHandler)videohandler;
        mStreamingConfig=streamingConfig;
        int min_qp = 18;
        int max_qp = 36;
        String code_name ="auto";
        String expected_idc =null;
        String business_id = "";
        String device_id = "";
        int playout_min = -1;
        int playout_max = -1;
        String rtcAbConfig = "";
        // Map values are cast straight to int or String, so a qp stored as a Long instead of an
        // Integer would throw ClassCastException on unboxing.
        if (par != null && par.size() > 0) {
            if (par.containsKey("min_qp")) {
                min_qp = (int) par.get("min_qp");
            }
            if (par.containsKey("max_qp")) {
                max_qp = (int) par.get("max_qp");
            }
            // Rejects an unusable qp pair and restores both defaults together, e.g. min 20 with
            // max 60 fails the 55 ceiling and becomes 18/36, as does min 40 with max 30.
            if(min_qp <= 0 || min_qp > max_qp || max_qp > 55) {
                min_qp = 18;
                max_qp = 36;
            }
            if (par.containsKey("expected_idc")){
                expected_idc = (String) par.get("expected_idc");
            }
            if (par.containsKey("business_id")){
                business_id = (String) par.get("business_id");
            }
            if(par.containsKey("device_id")){
                device_id = (String)par.get("device_id");
            }
           
            if (par.containsKey("playout_min")) {
                playout_min = (int) par.get("playout_min");
            }
            if (par.containsKey("playout_max")) {
                playout_max = (int) par.get("playout_max");
            }
            if (par.containsKey("rtcab_config")) {
                rtcAbConfig = (String) par.get("rtcab_config");
            }
        }
        Logger.i(TAG, "rtcAbConfig " + rtcAbConfig);
        // root becomes the engine's creation parameters; each sub-document is stored under its
        // "rtc." key.
        JSONObject root = new JSONObject();
        JSONObject codecDoc = new JSONObject();
        JSONObject configuredoc = new JSONObject();
        try {
            configuredoc.put("max_qp", max_qp);
            configuredoc.put("min_qp", min_qp);
            configuredoc.put("gop", 60);
            configuredoc.put("bitrate_mode", "CBR");
            configuredoc.put("preset_mode", "medium");
            root.put("rtc.video_encode_config", configuredoc);
            // code_name is fixed to "auto" above, so this check always passes and the hardware
            // codec block is always written.
            if (!TextUtils.isEmpty(code_name)) {
                if (code_name.equals("bytevc1") || code_name.equals("h264") || code_name.equals("auto") ) {
                    codecDoc.put("codec_name", code_name);
                    codecDoc.put("codec_mode", "hardware");
                    root.put("rtc.video_encoder", codecDoc);
                }
            }
            // The IDC hint is only sent when the caller supplied a non-empty value.
            if (TextUtils.isEmpty(expected_idc) == false) {
                root.put("rtc.expected_idc", expected_idc);
            }
            root.put("rtc.autoaudiocapture", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the "rtc.ab_label" object is taken from the caller's JSON, and it is re-serialised
        // as a string before being stored; a malformed string just logs a stack trace and is
        // skipped.
        if (!TextUtils.isEmpty(rtcAbConfig)) {
            try {
                JSONObject conf = new JSONObject(rtcAbConfig);
                if (conf.has("rtc.ab_label") && !conf.isNull("rtc.ab_label")) {
                    JSONObject lab = (JSONObject) conf.get("rtc.ab_label");
                    root.put("rtc.ab_label", lab.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The property default is positive, so the local ICE range is pinned to one port unless
        // the property is set to zero or below, e.g. no property gives start and end both 7778.
        int port = SystemProperties.getInt("debug.host.port", 7778);
        if(port > 0) {
            JSONObject iceconnectionDoc = new JSONObject();
            try {
                iceconnectionDoc.put("start_port", port);
                iceconnectionDoc.put("end_port", port);
                root.put("rtc.iceconnection_localportrange", iceconnectionDoc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int p2sPort = SystemProperties.getInt("debug.host.port_p2s", 0);
        if (p2sPort > 0) {
            try {
                JSONObject p2sConnectionDoc = new JSONObject();
                p2sConnectionDoc.put("start_port", p2sPort);
                p2sConnectionDoc.put("end_port", p2sPort);
                p2sConnectionDoc.put("ip", "0.0.0.0");
                root.put("rtc.iceconnection_p2sportrange", p2sConnectionDoc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The playout delay block is always written; without playout_min or playout_max in the map
        // both bounds stay -1.
        try {
            JSONObject playoutDelay = new JSONObject();
            playoutDelay.put("min_ms", playout_min);
            playoutDelay.put("max_ms", playout_max);
            JSONObject playoutDelayObj = new JSONObject();
            playoutDelayObj.put("playout_delay", playoutDelay);
            root.put("rtc.video_send_config", playoutDelayObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.i(TAG, "rtc version >>" + RTCVideo.getSDKVersion());
        Logger.i(TAG,"createRTCVideo parameters >>" + root.toString());
        // Creation uses the multi-instance factory, which is why unint destroys through
        // destroyRTCVideoMulti.
        mRtcVideo = RTCVideo.createRTCVideoMulti(context,appid, mEventHandler, hwContext.eglCtx, root);
        if (mRtcVideo == null) {
            Logger.e(TAG, "create rtc engine error");
            return -1;
        }
        // Falls back to a name built from the pod id, e.g. pod id "p1" gives device id "game-p1".
        String rtcdeviceId = device_id;
        if(TextUtils.isEmpty(device_id)) {
            rtcdeviceId = "game-" + streamingConfig.mPodId;
        }
        // setDeviceId is static, so it applies at class level rather than to this engine alone.
        RTCVideo.setDeviceId(rtcdeviceId);
        if(TextUtils.isEmpty(business_id) == false) {
            mRtcVideo.setBusinessId(business_id);
        }
        VideoCaptureConfig captureConfig = new VideoCaptureConfig(0, 0, 0);
        captureConfig.capturePreference = VideoCaptureConfig.CapturePreference.AUTO_PERFORMANCE;
        mRtcVideo.setVideoCaptureConfig(captureConfig);
        // Encoded-frame dumping is enabled only for the exact values "true" or "1"; the observer
        // writes to a fixed file on external storage until unint stops it.
        String dump = SystemProperties.get("debug.capture.encoded_video_dump", "false");
        if ("true".equals(dump) || "1".equals(dump)){
            mEncodedObserver = new EncodedVideoFrameObserver("/sdcard/dump.bitstream");
            mEncodedObserver.start();
            mRtcVideo.registerLocalEncodedVideoFrameObserver(mEncodedObserver);
        }
        return 0;
    }

    /**
     * The room is left only if a join was requested, and then destroyed with the engine. The dump
     * observer is stopped after the engine it is registered with has been destroyed.
     */
    public int unint() {
        printLog(LOG_INFO, "unint had stream " + mHasPushStream);
        if(mRtcRoom != null) {
            if (mHasPushStream){
                mRtcRoom.leaveRoom();
                // Clearing the flag here keeps a later joinRoom from calling leaveRoom on a room
                // that is already gone.
                mHasPushStream = false;
            }
            mRtcRoom.destroy();
            mRtcRoom = null;
        }

        RTCVideo.destroyRTCVideoMulti(mRtcVideo);
        mRtcVideo = null;
        if (mEncodedObserver != null) {
            mEncodedObserver.stop();
            mEncodedObserver = null;
        }

        return 0;
    }

    /**
     * Converts the caller's descriptions to SDK descriptions but only the first reaches the
     * encoder config, so the list must be non-empty or get(0) throws.
     */
    public int setVideoResolutions(EncodeConfigure VideoConfig)
    {
        List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
        for (int i = 0; i < VideoConfig.videoStreamDescriptions.size(); i++) {
            EncodeConfigure.VideoStreamDescription des = VideoConfig.videoStreamDescriptions.get(i);
            videoStreamDescriptions.add(new VideoStreamDescription(des.width, des.height, des.frameRate, des.maxKbps, des.minKbps));
        }
        Log.i(TAG, "videoStreamDescriptions:" + videoStreamDescriptions.toString());
        VideoEncoderConfig config = new VideoEncoderConfig(
                videoStreamDescriptions.get(0).videoSize.first,
                videoStreamDescriptions.get(0).videoSize.second,
                videoStreamDescriptions.get(0).frameRate,
                videoStreamDescriptions.get(0).maxKbps,
                videoStreamDescriptions.get(0).minKbps
        );
        mRtcVideo.setVideoEncoderConfig(config);

        return 0;
    }

    /**
     * setVideoEncodeConfigure must have run before this, because its first description is reused
     * below as the encoder config. Any room already joined is left and destroyed before the new one
     * is created.
     */
    public int joinRoom(String roomID , String token , String userId, boolean publish,boolean exVideoEncoder)
    {
        if(mRtcVideo == null) {
            printLog(LOG_ERROR,"startPush error engine is null");
            return -1;
        }
        // Leaves the previous room before reconfiguring so frame sources are never switched while
        // a join is active.
        if (mHasPushStream){
            printLog(LOG_INFO,"stopPush ....");
            mHasPushStream = false;
            if(mRtcRoom != null) {
                mRtcRoom.leaveRoom();
            }
        }
        if (mRtcRoom != null) {
            mRtcRoom.destroy();
        }
        // The event handler is told the room id before the room exists, so callbacks raised during
        // the join already carry it.
        mEventHandler.setRoomid(roomID);
        mRoomId = roomID;
        // The source type must match what pushVideoFrame will send: encoded AVC or HEVC frames
        // need the encoded simulcast source and the handler given to init, raw frames need the
        // external source.
        if (exVideoEncoder){
            mRtcVideo.setExternalVideoEncoderEventHandler(mVideoEncoderHandler);
            mRtcVideo.setVideoSourceType(StreamIndex.STREAM_INDEX_MAIN,VideoSourceType.VIDEO_SOURCE_TYPE_ENCODED_WITH_SIMULCAST);
        }else{
            mRtcVideo.setVideoSourceType(StreamIndex.STREAM_INDEX_MAIN,VideoSourceType.VIDEO_SOURCE_TYPE_EXTERNAL);
        }

        // Reapplies the stored encode description through setVideoResolutions; a null
        // mVideoEncodeInfo would fail there on des.width.
        EncodeConfigure configure = new EncodeConfigure();
        configure.videoStreamDescriptions.add(mVideoEncodeInfo);
        setVideoResolutions(configure);


        AudioFormat audioFormat = new AudioFormat(AudioSampleRate.AUDIO_SAMPLE_RATE_48000,
                AudioChannel.AUDIO_CHANNEL_STEREO );
        // Audio comes only from pushAudioFrame, matching rtc.autoaudiocapture being set false in
        // init.
        mRtcVideo.setAudioSourceType(AudioSourceType.AUDIO_SOURCE_TYPE_EXTERNAL);
        printLog(LOG_INFO,"joinChannel userId = " + userId + " roomId = " + roomID);
        UserInfo userInfo = new UserInfo(userId, "");
        mRtcRoom = mRtcVideo.createRTCRoom(roomID);
        // The handler is attached before joinRoom so no room callback from the join is missed.
        mRtcRoom.setRTCRoomEventHandler(mEventHandler.getRoomEventHandler());
        // mIsAutoSub feeds both of the last two arguments, so audio and video get the same
        // auto-subscribe setting.
        RTCRoomConfig config = new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME, !publish,
                mIsAutoSub, mIsAutoSub);
        mRtcRoom.setUserVisibility(true);
        mRtcRoom.joinRoom(token,userInfo,config);

        printLog(LOG_INFO,"startPush roomId = " + roomID
                + " podUserId = " + userId  + " mRotation = " + mRotation);
        mHasPushStream =true;

        return 0;
    }

    /**
     * Leaves without destroying the room, so the room object survives until the next joinRoom or
     * unint, and sends and mutes still reach it meanwhile.
     */
    public int leaveRoom(){
        printLog(LOG_INFO," leaveRoom");
        if(mRtcRoom != null) {
            mRtcRoom.leaveRoom();
        }

        mHasPushStream = false;
        return 0;
    }

    /**
     * Returns true only when the SDK push returns 0; any format other than the texture and encoded
     * ones falls through to the plain external-frame push.
     */
    public boolean pushVideoFrame(GameVideoFrame videoFrame){
        if(mRtcVideo == null) {
            printLog(LOG_INFO,"pushVideoFrame failed engine is null");
            return false;
        }

        boolean result;
        // format 11 carries a GL sync object that must be released after the push
        if (videoFrame.format == GameVideoFrame.PixelFormat.TEXTURE_OES)
        {
            VideoFrame rtcVideoFrame =videoFrame.getRtcVideoFrame();
            result=0== mRtcVideo.pushExternalVideoFrame(rtcVideoFrame);
            // Deleted after the push call returns, so the sync is kept only for the duration of
            // the push.
            releaseGLSyncObject(rtcVideoFrame);
        // formats 4 and 5 are already encoded frames
        }else if (videoFrame.format == GameVideoFrame.PixelFormat.AVC ||
                videoFrame.format == GameVideoFrame.PixelFormat.HEVC)
        {
            result=0== mRtcVideo.pushExternalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN,0,videoFrame.getRtcVideoEncodedFrame());
        }else{
            result=0== mRtcVideo.pushExternalVideoFrame(videoFrame.getRtcVideoFrame());
        }
        return result;
    }

    /**
     * A zero handle means the frame carries no sync, so glDeleteSync is skipped; this must run on
     * a thread with the GL context current.
     */
    public void releaseGLSyncObject(VideoFrame frame) {
        if (frame.getGLSync() != 0) {
            GLES30.glDeleteSync(frame.getGLSync());
        }
    }

    /**
     * Rebuilds the frame as an SDK AudioFrame by mapping the game's rate and channel ids through
     * fromId; true only on an SDK result of 0.
     */
    public boolean pushAudioFrame(GameAudioFrame  audioFrame){
        if(mRtcVideo == null) {
            printLog(LOG_INFO,"pushAudioFrame failed engine is null");
            return false;
        }
        AudioFrame rtcAudioFrame = new AudioFrame(audioFrame.buffer,audioFrame.samples,
                AudioSampleRate.fromId(audioFrame.sampleRate.value()),
                AudioChannel.fromId(audioFrame.channel.value()));

        return  0== mRtcVideo.pushExternalAudioFrame(rtcAudioFrame);
    }

    /**
     * Returns the SDK's send result or -1. When the biz config enables protobuf, the JSON text is
     * converted to bytes and sent as a binary message; a failed conversion returns -1 without
     * sending.
     */
    public long sendMessage(String uid ,String  message, long seq){
        if(mRtcRoom == null) {
            printLog(LOG_INFO,"sendMessage failed engine is null");
            return -1;
        }
        long result = 0;

        if (mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] payload = MessageData.fromJson(message);
            if (payload != null) {
                result = mRtcRoom.sendUserBinaryMessage(uid, payload, MessageConfig.RELIABLE_ORDERED);
            } else {
                Log.e(TAG, "fromJson failed.");
                result = -1;
            }
        } else {
            result = mRtcRoom.sendUserMessage(uid, message, MessageConfig.RELIABLE_ORDERED);
        }
        return result;
    }

    @Override
    public long sendBinaryMessage(String uid ,byte[] message) {
        if (mRtcRoom == null) {
            printLog(LOG_INFO, "sendBinaryMessage failed engine is null");
            return -1;
        }

        return mRtcRoom.sendUserBinaryMessage(uid , message, MessageConfig.RELIABLE_ORDERED);
    }

    /**
     * Muting maps to unpublishing the local video track rather than stopping capture; returns -1
     * if no room exists.
     */
    public int muteLocalVideoStream(boolean mute){
        int ret =-1;
        printLog(LOG_INFO," muteLocalVideoStream "+ mute);
        if(mRtcRoom != null){
            if(mute){
                ret=mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
            }else{
                ret=mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
            }
        }
        return ret;
    }

    /**
     * Same mapping as muteLocalVideoStream, applied to the audio track.
     */
    public int muteLocalAudioStream(boolean mute) {
        int ret =-1;
        printLog(LOG_INFO," muteLocalAudioStream " + mute);
        if(mRtcRoom == null) {
            printLog(LOG_INFO,"muteLocalAudioStream failed engine is null "+ mute);
            return ret;
        }
        if(mute){
            ret=mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        }else{
            ret=mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        }
        return ret;
    }

    /**
     * Pauses or resumes every subscribed remote video stream without unsubscribing, so resuming
     * needs no new subscription.
     */
    public int muteRemoteVideoStream(boolean mute){
        int ret =-1;
        printLog(LOG_INFO," muteRemoteVideoStream "+mute);
        if(mRtcRoom == null) {
            printLog(LOG_INFO,"muteRemoteVideoStream failed engine is null");
            return - 1;
        }
        ret = mute ? mRtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.VIDEO):
                mRtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.VIDEO);
        return ret;
    }

    /**
     * Audio counterpart of muteRemoteVideoStream; returns the SDK result, or -1 when no room
     * exists.
     */
    public int muteRemoteAudioStream(boolean mute){
        printLog(LOG_INFO," muteRemoteAudioStream "+mute);
        if(mRtcRoom == null) {
            printLog(LOG_INFO,"muteRemoteAudioStream failed engine is null");
            return -1;
        }
        return mute ? mRtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.AUDIO):
                mRtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.AUDIO);
    }

    /**
     * Requires init to have created the engine and at least one description. It applies the first
     * description at once and also keeps it for later joinRoom calls.
     */
    public int setVideoEncodeConfigure(EncodeConfigure config){
        mVideoEncodeInfo=config.videoStreamDescriptions.get(0);
        printLog(LOG_INFO," setVideoEncodeConfigure "+mVideoEncodeInfo);
        List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
        for (int i = 0; i < config.videoStreamDescriptions.size(); i++) {
            EncodeConfigure.VideoStreamDescription des = config.videoStreamDescriptions.get(i);
            videoStreamDescriptions.add(new VideoStreamDescription(des.width, des.height, des.frameRate, des.maxKbps, des.minKbps));
        }
        VideoEncoderConfig encoderConfig = new VideoEncoderConfig(
                videoStreamDescriptions.get(0).videoSize.first,
                videoStreamDescriptions.get(0).videoSize.second,
                videoStreamDescriptions.get(0).frameRate,
                videoStreamDescriptions.get(0).maxKbps,
                videoStreamDescriptions.get(0).minKbps
        );
        return mRtcVideo.setVideoEncoderConfig(encoderConfig);
    }

    /**
     * Returns the SDK's updateToken result, or 0 without any update when no room exists.
     */
    public int renewToken(String token){
        printLog(LOG_INFO," renewToken "+token);
        if(mRtcRoom != null) {
            return mRtcRoom.updateToken(token);
        }else{
            printLog(LOG_INFO,"rtc engine  is null renewToken");
        }
        return 0;
    }

    /**
     * Only logs the request; the frame rate is not passed to the engine.
     */
    public void setMinRenderFps(int fps){
        printLog(LOG_INFO," setMinRenderFps "+fps + " no support");
        return;
    }

    public void changeRotation(int rotation){
        printLog(LOG_INFO," changeRotation "+rotation);
        mRotation=rotation;
    }

    @Override
    public void publish(boolean publish) {
        printLog(LOG_INFO," publish "+publish);
        if(mRtcRoom == null) {
            printLog(LOG_INFO,"publish failed engine is null");
            return;
        }
        // Audio and video are published, or unpublished, together in one call.
        if (publish) {
            mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
        } else {
            mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
        }
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener audioEventListener) {
    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener videoEventListener) {
    }

    @Override
    public void enableAutoSubscribe(boolean auto) {
        printLog(LOG_INFO," enableAutoSubscribe "+auto);
        mIsAutoSub = auto;
    }

    /**
     * Dispatches SDK calls by name with positional, cast arguments, e.g. ("setBusinessId", {"b1"})
     * sets business id b1. Only pullExternalAudioFrame and registerAudioFrameObserver return the
     * SDK result; every other name, known or not, returns 0.
     */
    @Override
    public long callFun(String func, Object[] args) {
        printLog(LOG_INFO,"callFun:"+func);
        if(mRtcVideo == null) {
            printLog(LOG_INFO,"callFun:" + func + " engine is null");
            return 0;
        }

        if ( "setupRemoteVideoSink".equals(func)) {
            RemoteStreamKey streamKey =  (RemoteStreamKey)args[0];
            IVideoSink videoSink = (IVideoSink)args[1];
            int pixelFormat = (int)args[2];
            // The sink receives remote frames after decoding, in the pixel format given as the
            // third argument.
            RemoteVideoSinkConfig sinkConfig = new RemoteVideoSinkConfig();
            sinkConfig.position = RemoteVideoRenderPosition.AFTER_DECODER;
            sinkConfig.pixelFormat = pixelFormat;
            mRtcVideo.setRemoteVideoSink(streamKey,videoSink,sinkConfig);
        } else if ("setBusinessId".equals(func)) {
            String bid = (String)args[0];
            mRtcVideo.setBusinessId(bid);
        }else if ("pullExternalAudioFrame".equals(func)) {
            GameAudioFrame gameAudioFrame =(GameAudioFrame)args[0];
            // Builds the target frame the same way as pushAudioFrame; the SDK fills the buffer
            // that the game frame supplied.
            AudioFrame audioFrame = new AudioFrame(gameAudioFrame.buffer,gameAudioFrame.samples,
                    AudioSampleRate.fromId(gameAudioFrame.sampleRate.value()),
                    AudioChannel.fromId(gameAudioFrame.channel.value()));
            return mRtcVideo.pullExternalAudioFrame(audioFrame);
        }else if ("registerAudioFrameObserver".equals(func)) {
            IAudioFrameObserver observer =(IAudioFrameObserver)args[0];
            return mRtcVideo.registerAudioFrameObserver(observer);
        }else if ("enableAudioFrameCallback".equals(func)) {
            AudioFrameCallbackMethod method =(AudioFrameCallbackMethod)args[0];
            AudioFormat format=(AudioFormat)args[1];
            mRtcVideo.enableAudioFrameCallback(method,format);
        }  else{
            printLog(LOG_ERROR," call Fun "+func + " not support");
        }
        return 0;
    }

    /**
     * Instance fields, not constants; printLog compares against them, and any other level falls
     * through to error.
     */
    private int LOG_INFO = 0;
    private int LOG_DEBUG = 1;
    private int LOG_ERROR = 2;

    /**
     * Prefixes every message with the current room id, which reads "[room:null]" until the first
     * joinRoom.
     */
    private void printLog(int level,String log){
        String log_str = "[room:" + mRoomId + "] " + log;
        if(level == LOG_INFO){
            Logger.i("ByteRTCEngineImpl",log_str);
        }else if(level == LOG_DEBUG){
                Logger.d("ByteRTCEngineImpl",log_str);
        }else{
            Logger.e("ByteRTCEngineImpl",log_str);
        }
    }
}
