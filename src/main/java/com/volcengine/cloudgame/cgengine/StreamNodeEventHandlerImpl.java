/*
 * Turns events forwarded from RtcEventHandler into CloudGameEngine calls and MonitorHelper
 * reports, using the single engine given to the constructor. Each callback acts only on its own
 * arguments and keeps no state between calls. Unlike RtcEngineEventHandler, publish and unpublish
 * events reach the engine here. Stream info arriving as JSON is not acted on.
 */
package com.volcengine.cloudgame.cgengine;

import android.text.TextUtils;

import app.stream.engine.CloudGameEngine;

import com.bytedance.datachannelpb.MessageData;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.volcengine.cloudgame.log.MonitorHelper;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Receives events from RtcEventHandler and drives the CloudGameEngine with MonitorHelper
 * reports. Join, error, user and message handling match RtcEngineEventHandler; keep the two in
 * step if their reporting should stay the same.
 */
public class StreamNodeEventHandlerImpl implements IStreamNodeEventHandler {

    private final static String TAG = "StreamNodeEventHandlerImpl";

    private CloudGameEngine mEngine;
    public StreamNodeEventHandlerImpl(CloudGameEngine engine) {
        this.mEngine = engine;
    }

    @Override
    public void onJoinRoomResult(String roomid, String userid, int state, int jointype, int elapsed) {
        // Only state 0 counts as success and reports elapsed to MonitorHelper. For example, state
        // 0 with elapsed 120 calls onPodJoinedSuccess, while state 5 reports failure code 5 and
        // sends eStreamUserJoinFailed for userid. jointype is only logged.
        if(state != 0) {
            MonitorHelper.reportStreamPodJoinFailed(state);
            mEngine.reportStatus(userid, EStreamingStatus.eStreamUserJoinFailed);
        } else {
            MonitorHelper.reportStreamPodJoined(elapsed);
            mEngine.onPodJoinedSuccess();
        }
        Logger.i(TAG, "onJoinRoomResult "
                + " joinType " + jointype
                + " elapsed " + elapsed + " state "
                + state + " roomid " + roomid + " uid " + userid);

    }

    @Override
    public void onStreamInfo(JSONObject streamInfo) {


    }

    @Override
    public void onWarning(int warn) {
        Logger.i("ByteStreamingSDK", "onWarning. warn = " + warn);
    }

    @Override
    public void onError(int error) {
        Logger.e("ByteStreamingSDK", "onError " + error);
        MonitorHelper.reportStreamEngineError(error);
        // The error code goes only to MonitorHelper; the engine gets eStreamEngineError with a
        // single-space user id.
        mEngine.reportStatus(" ", EStreamingStatus.eStreamEngineError);
    }


    @Override
    public void onLeaveRoom() {
        Logger.i("ByteStreamingSDK", "onLeaveChannel");
    }

    @Override
    public void onUserJoined(String uid, int elapsed) {
        Logger.i("ByteStreamingSDK", "onUserJoined uid = " + uid);
        MonitorHelper.reportStreamClientUserJoined(uid);
        try {
            // Engine exceptions on join are caught and logged, so they do not escape to the
            // caller.
            mEngine.onPlayerJoin(uid);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("ByteStreamingSDK", "onUserJoined eror: " + e.toString());
        }
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        Logger.i("ByteStreamingSDK", "onUserOffline uid = "+uid+" reason = "+reason);
        MonitorHelper.reportStreamClientUserLeave(uid, reason);
        mEngine.onPlayerClose(uid, reason);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        mEngine.onUserInput(uid,message);
    }

    @Override
    public void onTokenWillExpire() {
        Logger.i(TAG,"onTokenWillExpire");
    }



    @Override
    public void onAudioFrameSendStateChanged(String uid, GameFirstFrameSendState state) {
        // Audio send state is only logged here; first-audio-frame reporting happens in
        // onFirstAudioFrameSend.
        Logger.i(TAG, "onAudioFrameSendStateChanged uid = " + uid + " state = " + state.value());

    }
    /**
     * The flag passed to onFirstFrameSended is false for video here and true for audio in
     * onFirstAudioFrameSend.
     */
    public void onFirstVideoFrameSend(String uid) {
        MonitorHelper.reportStreamFirstVideoFrameSuccess(uid);
        mEngine.onFirstFrameSended(false);
    }

    public void onFirstAudioFrameSend(String uid) {
        MonitorHelper.reportStreamFirstAudioFrameSuccess(uid);
        mEngine.onFirstFrameSended(true);
    }

    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey remoteStreamKey, VideoFrameInfo frameInfo) {

    }

    @Override
    public void onUserPublishStream(String uid, GameMediaStreamType type) {
        Logger.i(TAG, "onUserPublishStream  " + uid + " type:" + type);
        mEngine.onUserPublishStream(uid, type);
    }

    @Override
    public void onUserUnPublishStream(String uid, GameMediaStreamType type, StreamRemoveReason removeReason) {
        Logger.i(TAG, "onUserUnPublishStream  " + uid + " type:" + type + " reason" + removeReason);
        // The engine is told of the unpublish without removeReason, which is only logged.
        mEngine.onUserUnpublishStream(uid, type);
    }

    @Override
    public void onUserBinaryMessageReceived(String uid, java.nio.ByteBuffer message) {
        try {
            // Decoded and converted to JSON as in RtcEngineEventHandler, then delivered as text
            // input. An empty result is dropped, and decoding errors are swallowed after the stack
            // trace is printed.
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

}
