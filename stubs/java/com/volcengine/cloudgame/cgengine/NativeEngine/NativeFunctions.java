// Stand-in for the native RTC engine behind NativeEngineImpl (once JNI): here one RTCVideo and RTCRoom of the RTC stand-in, calling back the NativeEngineEventHandler given to init.
package com.volcengine.cloudgame.cgengine.NativeEngine;

import android.content.Context;
import android.opengl.GLES30;

import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoEncoderConfig;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.cgengine.EncodeConfigure;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

public class NativeFunctions {
    private static final String TAG = "NativeFunctions";
    private static RTCVideo sVideo;
    private static RTCRoom sRoom;
    private static volatile NativeEngineEventHandler sHandler;
    private static boolean sAutoSubscribe = true;

    /** rtcParams holds JSON members without the enclosing braces. */
    public static synchronized int init(Context context, long cuCtx, String appId, String deviceId,
                                        NativeEngineEventHandler handler, String rtcParams) {
        sHandler = handler;
        try {
            sVideo = RTCVideo.createRTCVideoMulti(context, appId, sVideoHandler, null, new JSONObject("{" + rtcParams + "}"));
        } catch (Exception e) {
            Logger.e(TAG, "init: " + e);
            return -1;
        }
        if (sVideo == null) {
            return -1;
        }
        RTCVideo.setDeviceId(deviceId);
        sVideo.setVideoSourceType(StreamIndex.STREAM_INDEX_MAIN, VideoSourceType.VIDEO_SOURCE_TYPE_EXTERNAL);
        sVideo.setAudioSourceType(AudioSourceType.AUDIO_SOURCE_TYPE_EXTERNAL);
        return 0;
    }

    public static synchronized int setBusinessId(String businessId) {
        return sVideo == null ? -1 : sVideo.setBusinessId(businessId);
    }

    public static synchronized int unint() {
        leaveRoom();
        RTCVideo.destroyRTCVideoMulti(sVideo);
        sVideo = null;
        sRoom = null;
        return 0;
    }

    public static synchronized int joinRoom(String roomId, String token, String uid, boolean autoPublish) {
        if (sVideo == null) {
            return -1;
        }
        leaveRoom();
        sRoom = sVideo.createRTCRoom(roomId);
        if (sRoom == null) {
            return -1;
        }
        sRoom.setRTCRoomEventHandler(sRoomHandler);
        return sRoom.joinRoom(token, new UserInfo(uid, ""),
                new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME, autoPublish, sAutoSubscribe, sAutoSubscribe));
    }

    public static synchronized int leaveRoom() {
        return sRoom == null ? -1 : sRoom.leaveRoom();
    }

    /** Formats 4 and 5 are encoded frames; a format-11 frame's GL fence is deleted after the push. */
    public static boolean pushVideoFrame(GameVideoFrame frame) {
        RTCVideo video = sVideo;
        if (video == null || frame == null) {
            return false;
        }
        if (frame.format == 4 || frame.format == 5) {
            return 0 == video.pushExternalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, 0, frame.getRtcVideoEncodedFrame());
        }
        try {
            VideoFrame rtcFrame = frame.getRtcVideoFrame();
            boolean pushed = 0 == video.pushExternalVideoFrame(rtcFrame);
            if (rtcFrame.getGLSync() != 0) {
                GLES30.glDeleteSync(rtcFrame.getGLSync());
            }
            return pushed;
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "pushVideoFrame: " + e.getMessage());
            return false;
        }
    }

    public static boolean pushAudioFrame(GameAudioFrame frame) {
        RTCVideo video = sVideo;
        return video != null && frame != null && 0 == video.pushExternalAudioFrame(new AudioFrame(frame.buffer,
                frame.samples, AudioSampleRate.fromId(frame.sampleRate.value()), AudioChannel.fromId(frame.channel.value())));
    }

    /** id is the caller's sequence; the message id comes from the room. */
    public static synchronized long sendMessage(String uid, String message, long id) {
        return sRoom == null ? -1 : sRoom.sendUserMessage(uid, message, MessageConfig.RELIABLE_ORDERED);
    }

    public static synchronized long sendBinaryMessage(String uid, byte[] message) {
        return sRoom == null ? -1 : sRoom.sendUserBinaryMessage(uid, message, MessageConfig.RELIABLE_ORDERED);
    }

    public static synchronized int muteLocalVideoStream(boolean mute) {
        return publish(mute, MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
    }

    public static synchronized int muteLocalAudioStream(boolean mute) {
        return publish(mute, MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
    }

    public static synchronized int muteRemoteVideoStream(boolean mute) {
        return pause(mute, PauseResumeControlMediaType.VIDEO);
    }

    public static synchronized int muteRemoteAudioStream(boolean mute) {
        return pause(mute, PauseResumeControlMediaType.AUDIO);
    }

    /** The first description becomes the encoder config. */
    public static synchronized int setVideoEncodeConfigure(List<EncodeConfigure.VideoStreamDescription> descriptions) {
        if (sVideo == null || descriptions == null || descriptions.isEmpty()) {
            return -1;
        }
        EncodeConfigure.VideoStreamDescription d = descriptions.get(0);
        return sVideo.setVideoEncoderConfig(new VideoEncoderConfig(d.width, d.height, d.frameRate, d.maxKbps, d.minKbps));
    }

    public static synchronized int renewToken(String token) {
        return sRoom == null ? -1 : sRoom.updateToken(token);
    }

    /** Does nothing: no remote video is rendered here. */
    public static void setMinRenderFps(int fps) {
    }

    /** Does nothing: pushed frames carry their own rotation. */
    public static void changeRotation(int rotation) {
    }

    public static synchronized void publish(boolean publish) {
        publish(!publish, MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
    }

    /** Does nothing: no remote audio flows here. */
    public static void setRTCAudioEventListener(RTCAudioEventListener listener) {
    }

    /** Applies to rooms joined afterwards. */
    public static synchronized void enableAutoSubscribe(boolean enable) {
        sAutoSubscribe = enable;
    }

    /** Remote camera and microphone control has no counterpart in the stand-in. */
    public static long callFun(String function, Object[] args) {
        Logger.e(TAG, "callFun " + function + " not supported");
        return -1;
    }

    private static int publish(boolean mute, MediaStreamType type) {
        if (sRoom == null) {
            return -1;
        }
        return mute ? sRoom.unpublishStream(type) : sRoom.publishStream(type);
    }

    private static int pause(boolean mute, PauseResumeControlMediaType type) {
        if (sRoom == null) {
            return -1;
        }
        return mute ? sRoom.pauseAllSubscribedStream(type) : sRoom.resumeAllSubscribedStream(type);
    }

    private static final IRTCVideoEventHandler sVideoHandler = new IRTCVideoEventHandler() {
        @Override
        public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
            if (sHandler != null && state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
                sHandler.onFirstVideoFrameSend(user.userId);
            }
        }

        @Override
        public void onAudioFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
            if (sHandler != null && state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
                sHandler.onAudioFrameSendStateChanged(user.userId, state.value());
                sHandler.onFirstAudioFrameSend(user.userId);
            }
        }
    };

    private static final IRTCRoomEventHandler sRoomHandler = new IRTCRoomEventHandler() {
        @Override
        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
            JSONObject info = null;
            try {
                info = new JSONObject(extraInfo);
            } catch (Exception e) {
                Logger.e(TAG, "onRoomStateChanged: " + e);
            }
            sHandler.onJoinRoomResult(roomId, uid, state, info == null ? 0 : info.optInt("join_type"),
                    info == null ? 0 : info.optInt("elapsed"));
        }

        @Override
        public void onLeaveRoom(RTCRoomStats stats) {
            sHandler.onLeaveRoom();
        }

        @Override
        public void onUserJoined(UserInfo userInfo, int elapsed) {
            sHandler.onUserJoined(userInfo.getUid(), elapsed);
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            sHandler.onUserLeave(uid, reason);
        }

        @Override
        public void onUserMessageReceived(String uid, String message) {
            sHandler.onUserMessageReceived(uid, message);
        }

        @Override
        public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
            sHandler.onUserBinaryMessageReceived(uid, message);
        }

        /** Sent as {"audioStats":{..},"videoStats":{..}}; the handler wraps it under onLocalStreamStats. */
        @Override
        public void onLocalStreamStats(LocalStreamStats stats) {
            try {
                JSONObject audio = new JSONObject()
                        .put("audioLossRate", stats.audioStats.audioLossRate)
                        .put("sendKBitrate", stats.audioStats.sendKBitrate)
                        .put("recordSampleRate", stats.audioStats.recordSampleRate)
                        .put("statsInterval", stats.audioStats.statsInterval)
                        .put("rtt", stats.audioStats.rtt)
                        .put("numChannels", stats.audioStats.numChannels)
                        .put("sentSampleRate", stats.audioStats.sentSampleRate);
                JSONObject video = new JSONObject()
                        .put("sentKBitrate", stats.videoStats.sentKBitrate)
                        .put("inputFrameRate", stats.videoStats.inputFrameRate)
                        .put("sentFrameRate", stats.videoStats.sentFrameRate)
                        .put("encoderOutputFrameRate", stats.videoStats.encoderOutputFrameRate)
                        .put("statsInterval", stats.videoStats.statsInterval)
                        .put("videoLossRate", stats.videoStats.videoLossRate)
                        .put("rtt", stats.videoStats.rtt)
                        .put("encodedBitrate", stats.videoStats.encodedBitrate)
                        .put("encodedFrameWidth", stats.videoStats.encodedFrameWidth)
                        .put("encodedFrameHeight", stats.videoStats.encodedFrameHeight)
                        .put("encodedFrameCount", stats.videoStats.encodedFrameCount)
                        .put("codecType", stats.videoStats.codecType);
                sHandler.onStreamInfo(new JSONObject().put("audioStats", audio).put("videoStats", video).toString());
            } catch (Exception e) {
                Logger.e(TAG, "onLocalStreamStats: " + e);
            }
        }
    };
}
