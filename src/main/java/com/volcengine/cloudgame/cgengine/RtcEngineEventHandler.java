/*
 * Bridges RTC SDK callbacks into one CloudGameEngine that is passed to the constructor.
 * Video-level events, such as errors and first-frame send states, are handled by methods of this
 * object. Room-level events, such as join results, users, messages and local stream stats, go
 * through the anonymous IRTCRoomEventHandler held in mRtcRoomEventHandler. Both paths share
 * mEngine. Many handlers log first, then report to MonitorHelper, then call the engine. Local
 * stream statistics are copied into the engine's StreamStats type by StreamStatsConvert before
 * they are handed on.
 */
package com.volcengine.cloudgame.cgengine;

import android.text.TextUtils;

import app.stream.engine.CloudGameEngine;

import com.bytedance.datachannelpb.MessageData;
import com.ss.bytertc.engine.SysStats;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.ss.bytertc.engine.utils.LogUtil;
import com.volcengine.cloudgame.log.MonitorHelper;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles RTC SDK video and room events by reporting them to MonitorHelper and driving the
 * CloudGameEngine directly. Room events arrive on a separate object, returned by
 * getRoomEventHandler.
 */
public class RtcEngineEventHandler extends IRTCVideoEventHandler {
    private final static String TAG = "ByteStreamingSDK";

    /**
     * Engine shared by this object and the inner room handler; every engine call in this class
     * goes through this field.
     */
    private CloudGameEngine mEngine;
    public RtcEngineEventHandler(CloudGameEngine engine) {
        this.mEngine = engine;
    }

    public void onWarning(int warn) {
        Logger.i(TAG, "onWarning. warn = " + warn);
    }

    /**
     * The error is logged and reported by code to MonitorHelper. The engine then gets
     * eStreamEngineError with a single-space user id rather than a real uid.
     */
    public void onError(int error) {
        Logger.e(TAG, "onError " + error);
        MonitorHelper.reportStreamEngineError(error);
        mEngine.reportStatus(" ", EStreamingStatus.eStreamEngineError);
    }

    // status info
    public void onSysStats(SysStats sysStats) {
    }
    public void onNetworkTypeChanged(int type) {
        Logger.i(TAG, "onNetworkTypeChanged " + type);
    }
    public void onConnectionStateChanged(int newState, int reason) {
        Logger.i(TAG, "onConnectionStateChanged state:" + newState + " reason:" + reason);
    }

    // log info
    @Override
    public void onLoggerMessage(LogUtil.LogLevel level, String msg, Throwable throwable) {
        super.onLoggerMessage(level,msg, throwable);
    }

    public void onFirstLocalVideoFrameCaptured(StreamIndex streamIndex, VideoFrameInfo frameInfo) {
        Logger.i(TAG, "onFirstLocalVideoFrameCaptured streamIndex = " + streamIndex.toString() + " frameInfo = " + frameInfo.toString());
    }

    /**
     * Only the SENT state triggers reporting; other states are just logged. The boolean passed to
     * onFirstFrameSended tells the streams apart: true here for audio, false in the video variant
     * below.
     */
    public void onAudioFrameSendStateChanged(String roomid, RtcUser user, FirstFrameSendState state) {
        Logger.i(TAG, "onAudioFrameSendStateChanged uid = " + user.toString() + " state = " + state.value());
        if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
            MonitorHelper.reportStreamFirstAudioFrameSuccess(user.userId);
            mEngine.onFirstFrameSended(true);
        }
    }

    public void onVideoFrameSendStateChanged(String roomid, RtcUser user, FirstFrameSendState state) {
        Logger.i(TAG, "onVideoFrameSendStateChanged uid = " + user.toString() + " state = " + state.value());
        if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
            MonitorHelper.reportStreamFirstVideoFrameSuccess(user.userId);
            mEngine.onFirstFrameSended(false);
        }
    }
    /**
     * Builds a new StreamStats by copying SDK fields one by one. A null stats object, or a null
     * audio or video block, leaves the matching block unassigned here, so a caller may get a
     * StreamStats with only one block filled or with neither.
     */
    private StreamStats StreamStatsConvert(LocalStreamStats stats) {
        StreamStats streamStats = new StreamStats();
        if(stats != null && stats.audioStats != null) {
            streamStats.audioStats = new StreamStats.AudioStats();
            streamStats.audioStats.audioLossRate = stats.audioStats.audioLossRate;
            streamStats.audioStats.sendKBitrate = stats.audioStats.sendKBitrate;
            streamStats.audioStats.recordSampleRate = stats.audioStats.recordSampleRate;
            streamStats.audioStats.rtt = stats.audioStats.rtt;
            streamStats.audioStats.numChannels = stats.audioStats.numChannels;
            streamStats.audioStats.sentSampleRate = stats.audioStats.sentSampleRate;
        }

        if(stats != null && stats.videoStats != null) {
            streamStats.videoStats = new StreamStats.VideoStats();
            streamStats.videoStats.sentKBitrate = stats.videoStats.sentKBitrate;
            streamStats.videoStats.inputFrameRate = stats.videoStats.inputFrameRate;
            streamStats.videoStats.sentFrameRate = stats.videoStats.sentFrameRate;
            streamStats.videoStats.encoderOutputFrameRate = stats.videoStats.encoderOutputFrameRate;
            // unused
            streamStats.videoStats.targetKBitrate = 0;
            streamStats.videoStats.targetFrameRate = 0;
            streamStats.videoStats.videoLossRate = stats.videoStats.videoLossRate;
            streamStats.videoStats.rtt = stats.videoStats.rtt;
            streamStats.videoStats.encodedBitrate = stats.videoStats.encodedBitrate;
            streamStats.videoStats.encodedFrameWidth = stats.videoStats.encodedFrameWidth;
            streamStats.videoStats.encodedFrameHeight = stats.videoStats.encodedFrameHeight;
            streamStats.videoStats.encodedFrameCount = stats.videoStats.encodedFrameCount;
            streamStats.videoStats.codecType = stats.videoStats.codecType;

        }

        return streamStats;

    }

    /**
     * Returns the same room handler instance on every call; room events are handled only by that
     * object, which is separate from this video handler.
     */
    public IRTCRoomEventHandler getRoomEventHandler() {
        return mRtcRoomEventHandler;
    }

    /**
     * Anonymous room handler; it reads the outer mEngine and calls the outer StreamStatsConvert,
     * so it shares state with the enclosing instance.
     */
    private final IRTCRoomEventHandler mRtcRoomEventHandler = new IRTCRoomEventHandler() {

        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
            int joinType = 0;
            int elapsed = 0;
            // extraInfo is optional JSON; an empty string, missing or null keys, or unparsable
            // text leave joinType and elapsed at 0. For example, {"elapsed":120,"join_type":1}
            // gives elapsed 120 and joinType 1. If elapsed parses but join_type then fails,
            // elapsed keeps its parsed value because the catch does not reset it.
            if (!TextUtils.isEmpty(extraInfo)) {
                try {
                    JSONObject extraInfoJson = new JSONObject(extraInfo);
                    if (extraInfoJson.has("elapsed") && !extraInfoJson.isNull("elapsed")) {
                        elapsed = extraInfoJson.getInt("elapsed");
                    }
                    if (extraInfoJson.has("join_type") && !extraInfoJson.isNull("join_type")) {
                        joinType = extraInfoJson.getInt("join_type");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // State 0 means the join succeeded, and the parsed elapsed value is reported. Any
            // other state is reported as a failure code, and the engine gets eStreamUserJoinFailed
            // for this uid. joinType is only logged.
            if(state != 0) {
                MonitorHelper.reportStreamPodJoinFailed(state);
                mEngine.reportStatus(uid, EStreamingStatus.eStreamUserJoinFailed);
            } else {
                MonitorHelper.reportStreamPodJoined(elapsed);
                mEngine.onPodJoinedSuccess();
            }
            Logger.i(TAG, "onJoinRoomResult "
                    + " joinType " + joinType
                    + " elapsed " + elapsed + " state "
                    + state + " roomid " + roomId + " uid " + uid);
        }

        @Override
        public void onLeaveRoom(RTCRoomStats states) {
            // Room stats are only logged; a null stats object produces no log line.
            if (states != null) {
                Logger.i(TAG, "onLeaveChannel:" + states.toString());
            }
        }

        public void onUserJoined(UserInfo userInfo, int elapsed) {
            Logger.i(TAG, "onUserJoined uid = " + userInfo.getUid());
            MonitorHelper.reportStreamClientUserJoined(userInfo.getUid());
            // Exceptions from the engine's join handling are caught and logged, so they do not
            // propagate back into the SDK callback.
            try {
                mEngine.onPlayerJoin(userInfo.getUid());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "onUserJoined eror: " + e.toString());
            }
        }

        public void onUserLeave(String uid, int reason) {
            Logger.i(TAG, "onUserOffline uid = "
                    + uid + " reason = " + reason);
            MonitorHelper.reportStreamClientUserLeave(uid, reason);
            mEngine.onPlayerClose(uid, reason);
        }

        @Override
        public void onUserMessageReceived(String uid, String message) {
            // Text messages go straight to the engine as user input for the sending uid.
            mEngine.onUserInput(uid, message);
        }

        public void onUserBinaryMessageReceived(String uid, java.nio.ByteBuffer message) {
            try {
                // Binary messages are decoded into a MessageData, converted to JSON, and fed to
                // the same onUserInput path as text messages. An empty or null result is dropped,
                // and any decoding exception is swallowed after its stack trace is printed.
                MessageData messageData = MessageData.obtain(message);
                    String result = MessageData.toJson(messageData);
                    if (!TextUtils.isEmpty(result)) {
                        mEngine.onUserInput(uid, result);
                    }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        public void onRoomMessageReceived(String uid, String message) {
        }

        public void onRoomBinaryMessageReceived(String uid, java.nio.ByteBuffer message) {

        }

        @Override
        public void onUserPublishStream(String uid, MediaStreamType type) {
            Logger.i(TAG, "onUserPublishStream  " + uid + " type:" + type);
        }

        @Override
        public void onUserUnpublishStream(String uid, MediaStreamType type, StreamRemoveReason reason) {
            Logger.i(TAG, "onUserUnPublishStream  " + uid + " type:" + type + " reason" + reason);
        }

        @Override
        public void onRoomStats(RTCRoomStats stats) {

        }

        @Override
        public void onTokenWillExpire() {
            Logger.i(TAG, "onTokenWillExpire");
        }


        @Override
        public void onLocalStreamStats(LocalStreamStats stats) {
            // Null stats are ignored. The engine gets stats only when both stats and mEngine are
            // non-null, after conversion by StreamStatsConvert.
            if (stats == null) {
                return;
            }
            if (mEngine != null) {
                mEngine.onStreamStats(StreamStatsConvert(stats));
            }
        }
    };
}
