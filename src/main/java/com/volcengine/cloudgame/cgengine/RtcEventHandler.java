/*
 * Adapts RTC SDK video and room callbacks to an IStreamNodeEventHandler, logging each through
 * printLog before forwarding. Video-level callbacks are methods of this class, while room-level
 * callbacks live in the anonymous IRTCRoomEventHandler returned by getRoomEventHandler. Both
 * forward to the same mCallbackHandler given to the constructor. This class decides nothing about
 * join success: it parses the extra info and passes the raw state code on. Local stream statistics
 * are serialized into a nested JSONObject and delivered through onStreamInfo.
 */
package com.volcengine.cloudgame.cgengine;

import android.text.TextUtils;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.ss.bytertc.engine.utils.LogUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcEventHandler extends IRTCVideoEventHandler {

    private static final String TAG = "RtcEventHandler";
    private String mRoomId;

    public void setRoomid(final String roomid) {
        mRoomId = roomid;
    }

    /**
     * Receiver of the forwarded events; it is set once, in the constructor.
     */
    private IStreamNodeEventHandler mCallbackHandler;



    public RtcEventHandler(IStreamNodeEventHandler handler) {
        this.mCallbackHandler = handler;
    }

    public IRTCRoomEventHandler getRoomEventHandler() {
        return mRtcRoomEventHandler;
    }



    /**
     * Warnings and errors are logged at different levels, but both are forwarded with the raw SDK
     * code.
     */
    public void onWarning(int warn) {
        printLog(LOG_INFO, "onWarning : " + warn);
        mCallbackHandler.onWarning(warn);
    }

    public void onError(int err) {
        printLog(LOG_ERROR, "onError: " + err);
        mCallbackHandler.onError(err);
    }

    public void onNetworkTypeChanged(int type) {
        printLog(LOG_INFO, "onNetworkTypeChanged: " + type);
    }

    /**
     * SDK log messages are discarded here, unlike RtcEngineEventHandler, which passes them to the
     * base class.
     */
    @Override
    public void onLoggerMessage(LogUtil.LogLevel level, String msg, Throwable throwable) {
    }

    public void onVideoFrameSendStateChanged(String roomid, RtcUser user, FirstFrameSendState state) {
        printLog(LOG_INFO, "[roomid:" + roomid + "]onVideoFrameSendStateChanged user " + user + " state " + state);
        // Only the SENT state is forwarded, as onFirstVideoFrameSend with the user's id; other
        // states are only logged.
        if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT)
            mCallbackHandler.onFirstVideoFrameSend(user.userId);
    }

    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey remoteStreamKey, VideoFrameInfo frameInfo) {
        printLog(LOG_INFO, "onFirstRemoteVideoFrameDecoded  " + remoteStreamKey.getUserId() + "," + remoteStreamKey.toString());
        // The stream key and frame info are forwarded unchanged.
        mCallbackHandler.onFirstRemoteVideoFrameDecoded(remoteStreamKey, frameInfo);

    }

    private final IRTCRoomEventHandler mRtcRoomEventHandler = new IRTCRoomEventHandler() {

        // Parses extraInfo in the same way as RtcEngineEventHandler: absent, null or unparsable
        // values leave joinType and elapsed at 0, so {"elapsed":85} gives elapsed 85 and joinType
        // 0. The raw state is forwarded without interpretation, so the receiver decides what
        // counts as success.
        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {

            int joinType = 0;
            int elapsed = 0;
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

            printLog(LOG_INFO, "onJoinRoomResult: " + state + " joinType: " + joinType + " elapsed: " + elapsed + " extraInfo: " + extraInfo);
            mCallbackHandler.onJoinRoomResult(roomId, uid, state, joinType, elapsed);

        }
        @Override
        public void onLeaveRoom(RTCRoomStats states) {
            // The callback is forwarded even when stats are null; in that case the log shows the
            // text null.
            printLog(LOG_INFO, "onLeaveRoom  stats : " + (states == null ? "null":states.toString()));
            mCallbackHandler.onLeaveRoom();

        }

        public void onUserJoined(UserInfo userInfo, int elapsed) {
            printLog(LOG_INFO, "onUserJoined uid = " +userInfo.getUid() + " elapsed:" + elapsed);
            // Exceptions thrown by the receiver are caught and logged, so they do not escape this
            // callback.
            try {
                mCallbackHandler.onUserJoined(userInfo.getUid(), elapsed);
            } catch (Exception e) {
                e.printStackTrace();
                printLog(LOG_ERROR, "onUserJoined eror: " + e.toString());
            }
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            printLog(LOG_INFO, "onUserOffline uid = " + uid + " reason = " + reason);
            mCallbackHandler.onUserLeave(uid, reason);
        }

        @Override
        public void onUserMessageReceived(String uid, String message) {
            mCallbackHandler.onUserMessageReceived(uid, message);
        }

        @Override
        public void onUserBinaryMessageReceived(String uid, java.nio.ByteBuffer message) {
            // Binary payloads are forwarded as the SDK's ByteBuffer without decoding; the receiver
            // does any decoding.
            mCallbackHandler.onUserBinaryMessageReceived(uid, message);
        }

        public void onRoomMessageReceived(String uid, String message) {
        }

        @Override
        public void onRoomBinaryMessageReceived(String uid, java.nio.ByteBuffer message) {
        }

        @Override
        public void onUserPublishStream(String uid, MediaStreamType type) {
            printLog(LOG_INFO, "onUserPublishStream  " + uid);
            // The SDK stream type is translated to GameMediaStreamType through its numeric value,
            // so the two enums are matched by value, not by name.
            mCallbackHandler.onUserPublishStream(uid, GameMediaStreamType.valueOf(type.value));
        }

        @Override
        public void onUserUnpublishStream(String uid, MediaStreamType type, StreamRemoveReason reason) {
            printLog(LOG_INFO, "onUserUnPublishStream  " + uid);
            // The stream type is translated by value as above, while the remove reason is passed
            // through as the SDK type.
            mCallbackHandler.onUserUnPublishStream(uid, GameMediaStreamType.valueOf(type.value), reason);
        }

        @Override
        public void onUserMessageSendResult(long msgid, int error) {
            // Successful sends (error 0) are silent; only failures are logged, with their message
            // id.
            if (error != 0 )
            {
                printLog(LOG_ERROR, "onUserMessageSendResult  msgid:" + msgid + " error:" + error);
            }
        }

        @Override
        public void onRoomStats(RTCRoomStats stats) {

        }

        @Override
        public void onTokenWillExpire() {
            mCallbackHandler.onTokenWillExpire();
        }

        @Override
        public void onLocalStreamStats(LocalStreamStats stats) {
            // Builds {"onLocalStreamStats":{"audioStats":{...},"videoStats":{...}}} from the SDK
            // stats. If either the audio or the video block is null, the resulting exception is
            // caught below and nothing is forwarded for this report.
            if (stats == null) {
                return;
            }
            try {
                LocalAudioStats audioStats = stats.audioStats;
                LocalVideoStats videoStats = stats.videoStats;
                JSONObject audio = new JSONObject();
                audio.put("audioLossRate", audioStats.audioLossRate);
                audio.put("sendKBitrate", audioStats.sendKBitrate);
                audio.put("recordSampleRate", audioStats.recordSampleRate);
                audio.put("statsInterval", audioStats.statsInterval);
                audio.put("rtt", audioStats.rtt);
                audio.put("numChannels", audioStats.numChannels);
                audio.put("sentSampleRate", audioStats.sentSampleRate);
                JSONObject video = new JSONObject();
                video.put("sentKBitrate", videoStats.sentKBitrate);
                video.put("inputFrameRate", videoStats.inputFrameRate);
                video.put("sentFrameRate", videoStats.sentFrameRate);
                video.put("encoderOutputFrameRate", videoStats.encoderOutputFrameRate);
                // Target bitrate and target frame rate are always written as 0 rather than read
                // from the SDK stats.
                video.put("targetKBitrate", 0);
                video.put("targetFrameRate", 0);
                video.put("statsInterval", videoStats.statsInterval);
                video.put("videoLossRate", videoStats.videoLossRate);
                video.put("rtt", videoStats.rtt);
                video.put("encodedBitrate", videoStats.encodedBitrate);
                video.put("encodedFrameWidth", videoStats.encodedFrameWidth);
                video.put("encodedFrameHeight", videoStats.encodedFrameHeight);
                video.put("encodedFrameCount", videoStats.encodedFrameCount);
                video.put("codecType", videoStats.codecType);
                video.put("isPSNROn", videoStats.isPSNROn);

                JSONObject streamInfoObj = new JSONObject();
                streamInfoObj.put("audioStats", audio);
                streamInfoObj.put("videoStats", video);

                JSONObject streamObj = new JSONObject();
                streamObj.put("onLocalStreamStats", streamInfoObj);

                mCallbackHandler.onStreamInfo(streamObj);
            } catch (Exception e) {
                printLog(LOG_ERROR, e.toString());
            }
        }
    };





    /**
     * Log levels for printLog: 0 is info, 1 is debug, and any other value is logged as an error.
     */
    private int LOG_INFO = 0;
    private int LOG_DEBUG = 1;
    private int LOG_ERROR = 2;
    private void printLog(int level, final String log)
    {
        // Each line is prefixed with this instance's toString, so output from several handlers can
        // be told apart.
        String log_str = "[RtcEventHandler:" + this + "] " + log;
        if (level == LOG_INFO) {
            Logger.i(TAG, log_str);
        }
        else if(level == LOG_DEBUG){
            Logger.d(TAG, log_str);
        }
        else
        {
            Logger.e(TAG, log_str);
        }

    }

}
