/*
 * Callbacks a streaming engine raises to the node driving it. They cover room join and leave,
 * remote users joining, leaving and publishing, text and binary messages, token expiry, first
 * frames, and warnings or errors. Several parameters reuse the RTC SDK's own types.
 */
package com.volcengine.cloudgame.cgengine;

import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.type.StreamRemoveReason;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Events of a streaming engine (IStreamingEngine) for the node that drives it.
 */
public interface IStreamNodeEventHandler {
    /**
     * State of the first frame sent. Nothing in the library raises onAudioFrameSendStateChanged, so it holds no states.
     */
    enum GameFirstFrameSendState {
        ;

        /**
         * Based on the ordinal, so any states added would be numbered from 0 in declaration order.
         */
        public int value() {
            return ordinal();
        }
    }

    /**
     * state 0 is success.
     */
    void onJoinRoomResult(String roomId, String uid, int state, int joinType, int elapsed);

    void onStreamInfo(JSONObject streamInfo);

    void onWarning(int warn);

    void onError(int error);

    void onLeaveRoom();

    void onUserJoined(String uid, int elapsed);

    void onUserLeave(String uid, int reason);

    void onUserMessageReceived(String uid, String message);

    /**
     * The binary counterpart of onUserMessageReceived, carrying raw bytes.
     */
    void onUserBinaryMessageReceived(String uid, ByteBuffer message);

    /**
     * A replacement token goes back through IStreamingEngine.renewToken.
     */
    void onTokenWillExpire();

    void onAudioFrameSendStateChanged(String uid, GameFirstFrameSendState state);

    void onFirstVideoFrameSend(String uid);

    void onFirstAudioFrameSend(String uid);

    void onFirstRemoteVideoFrameDecoded(RemoteStreamKey remoteStreamKey, VideoFrameInfo frameInfo);

    void onUserPublishStream(String uid, GameMediaStreamType type);

    /**
     * reason is the RTC SDK's stream removal reason.
     */
    void onUserUnPublishStream(String uid, GameMediaStreamType type, StreamRemoveReason reason);
}
