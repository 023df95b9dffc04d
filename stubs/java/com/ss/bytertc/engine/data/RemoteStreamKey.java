// Stand-in for the RTC SDK (com.ss.bytertc): names a remote user's stream.
package com.ss.bytertc.engine.data;

public class RemoteStreamKey {
    private final String mRoomId;
    private final String mUserId;
    private final StreamIndex mStreamIndex;

    public RemoteStreamKey(String roomId, String userId, StreamIndex streamIndex) {
        mRoomId = roomId;
        mUserId = userId;
        mStreamIndex = streamIndex;
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        return "RemoteStreamKey{roomId=" + mRoomId + ", userId=" + mUserId + ", streamIndex=" + mStreamIndex + "}";
    }
}
