// Stand-in for the RTC SDK (com.ss.bytertc): a room of the process-wide room service, keyed by room id; joins, leaves, publishes and user messages reach the other members' handlers.
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.StreamRemoveReason;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class RTCRoom {
    static final int JOIN_ERROR_INVALID_TOKEN = -1000;
    static final int SEND_RESULT_NO_RECEIVER = 3;
    static final int SEND_RESULT_NOT_JOINED = 100;
    static final int LEAVE_REASON_QUIT = 0;
    static final int LEAVE_REASON_INVISIBLE = 2;

    /** Joined members by room id; every change of membership, visibility or publishing holds this lock. */
    private static final Map<String, List<RTCRoom>> sRooms = new HashMap<>();
    private static final AtomicLong sMessageId = new AtomicLong();

    final RTCVideo mVideo;
    final String mRoomId;
    private volatile IRTCRoomEventHandler mHandler;
    volatile UserInfo mUser;
    volatile boolean mJoined = false;
    volatile boolean mVideoSent, mAudioSent;
    long mTxBytes;
    private boolean mVisible = true;
    private int mPublished = 0;
    private long mJoinTime;

    RTCRoom(RTCVideo video, String roomId) {
        mVideo = video;
        mRoomId = roomId;
    }

    public void setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
        mHandler = handler;
    }

    /** An empty token fails the join with JOIN_ERROR_INVALID_TOKEN (reported, not returned). */
    public int joinRoom(String token, UserInfo userInfo, RTCRoomConfig config) {
        if (userInfo == null || config == null) {
            return -1;
        }
        String uid = userInfo.getUid();
        long start = System.nanoTime();
        if (token == null || token.isEmpty()) {
            emit(h -> h.onRoomStateChanged(mRoomId, uid, JOIN_ERROR_INVALID_TOKEN, "{}"));
            return 0;
        }
        synchronized (sRooms) {
            if (mJoined) {
                return -2;
            }
            mUser = userInfo;
            mJoinTime = start;
            mTxBytes = 0;
            mVideoSent = mAudioSent = false;
            mJoined = true;
            if (config.isAutoPublish) {
                mPublished = MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH.value;
            }
            emit(h -> h.onRoomStateChanged(mRoomId, uid, 0,
                    "{\"elapsed\":" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + ",\"join_type\":0}"));
            List<RTCRoom> members = sRooms.computeIfAbsent(mRoomId, k -> new ArrayList<>());
            for (RTCRoom other : members) {
                announce(other);
                other.announce(this);
            }
            members.add(this);
        }
        return 0;
    }

    public int leaveRoom() {
        synchronized (sRooms) {
            if (!mJoined) {
                return 0;
            }
            mJoined = false;
            List<RTCRoom> members = sRooms.get(mRoomId);
            members.remove(this);
            if (members.isEmpty()) {
                sRooms.remove(mRoomId);
            }
            RTCRoomStats stats = new RTCRoomStats((int) TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mJoinTime),
                    mTxBytes, members.size() + 1);
            emit(h -> h.onLeaveRoom(stats));
            if (mVisible) {
                String uid = mUser.getUid();
                for (RTCRoom other : members) {
                    other.emit(h -> h.onUserLeave(uid, LEAVE_REASON_QUIT));
                }
            }
        }
        return 0;
    }

    /** Leaves the room and drops it from its engine. */
    public void destroy() {
        leaveRoom();
        mVideo.mRooms.remove(this);
    }

    /**
     * The token is ignored and 0 is always returned, whereas the ByteRTC SDK's updateToken
     * replaces the token the room authenticates with.
     */
    public int updateToken(String token) {
        return 0;
    }

    /** While joined, turning invisible looks like a leave to the others and turning visible like a join. */
    public int setUserVisibility(boolean visible) {
        synchronized (sRooms) {
            if (visible == mVisible) {
                return 0;
            }
            mVisible = visible;
            if (mJoined) {
                if (visible) {
                    for (RTCRoom other : sRooms.get(mRoomId)) {
                        if (other != this) {
                            announce(other);
                        }
                    }
                } else {
                    String uid = mUser.getUid();
                    emitToOthers(h -> h.onUserLeave(uid, LEAVE_REASON_INVISIBLE));
                }
            }
        }
        return 0;
    }

    /**
     * config is ignored here, so every message reaches its receiver's handler straight away. In
     * the ByteRTC SDK, MessageConfig chooses reliable or unreliable, ordered or unordered
     * delivery.
     */
    public long sendUserMessage(String uid, String message, MessageConfig config) {
        String from = mUser == null ? null : mUser.getUid();
        return send(uid, h -> h.onUserMessageReceived(from, message));
    }

    /** The receiver gets its own copy of the bytes. */
    public long sendUserBinaryMessage(String uid, byte[] message, MessageConfig config) {
        String from = mUser == null ? null : mUser.getUid();
        byte[] copy = message.clone();
        return send(uid, h -> h.onUserBinaryMessageReceived(from, ByteBuffer.wrap(copy)));
    }

    public int publishStream(MediaStreamType type) {
        synchronized (sRooms) {
            int added = type.value & ~mPublished;
            mPublished |= type.value;
            if (added != 0 && mJoined && mVisible) {
                String uid = mUser.getUid();
                emitToOthers(h -> h.onUserPublishStream(uid, MediaStreamType.fromMask(added)));
            }
        }
        return 0;
    }

    public int unpublishStream(MediaStreamType type) {
        synchronized (sRooms) {
            int removed = type.value & mPublished;
            mPublished &= ~type.value;
            if (removed != 0 && mJoined && mVisible) {
                String uid = mUser.getUid();
                emitToOthers(h -> h.onUserUnpublishStream(uid, MediaStreamType.fromMask(removed),
                        StreamRemoveReason.STREAM_REMOVE_REASON_UNPUBLISH));
            }
        }
        return 0;
    }

    // No remote media flows through the stand-in, so subscribing and pausing change nothing.
    public int subscribeStream(String uid, MediaStreamType type) {
        return 0;
    }

    public int unsubscribeStream(String uid, MediaStreamType type) {
        return 0;
    }

    public int pauseAllSubscribedStream(PauseResumeControlMediaType type) {
        return 0;
    }

    public int resumeAllSubscribedStream(PauseResumeControlMediaType type) {
        return 0;
    }

    /** Delivers to the first member of this room with that uid; the sender gets the result. */
    private long send(String uid, Consumer<IRTCRoomEventHandler> delivery) {
        long id = sMessageId.incrementAndGet();
        int error = mJoined ? SEND_RESULT_NO_RECEIVER : SEND_RESULT_NOT_JOINED;
        synchronized (sRooms) {
            List<RTCRoom> members = mJoined ? sRooms.get(mRoomId) : new ArrayList<>();
            for (RTCRoom other : members) {
                if (other.mUser.getUid().equals(uid)) {
                    other.emit(delivery);
                    error = 0;
                    break;
                }
            }
        }
        int result = error;
        emit(h -> h.onUserMessageSendResult(id, result));
        return id;
    }

    /** Tells `to` that this (visible) member is here, and what it publishes. Holds sRooms. */
    private void announce(RTCRoom to) {
        if (!mVisible) {
            return;
        }
        UserInfo user = mUser;
        int elapsed = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - to.mJoinTime);
        to.emit(h -> h.onUserJoined(user, elapsed));
        int published = mPublished;
        if (published != 0) {
            to.emit(h -> h.onUserPublishStream(user.getUid(), MediaStreamType.fromMask(published)));
        }
    }

    /** Emits the callback to every other joined member of this room. Holds sRooms. */
    private void emitToOthers(Consumer<IRTCRoomEventHandler> callback) {
        for (RTCRoom other : sRooms.get(mRoomId)) {
            if (other != this) {
                other.emit(callback);
            }
        }
    }

    /** Runs the callback on this room's engine thread, with the handler set at that time. */
    void emit(Consumer<IRTCRoomEventHandler> callback) {
        mVideo.post(() -> {
            IRTCRoomEventHandler handler = mHandler;
            if (handler != null) {
                callback.accept(handler);
            }
        });
    }
}
