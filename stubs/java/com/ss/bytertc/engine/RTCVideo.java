// Stand-in for the RTC SDK (com.ss.bytertc): the engine, in process. Pushed frames give the first-frame callbacks and the local stats of its joined rooms; callbacks run on its own thread.
package com.ss.bytertc.engine;

import android.content.Context;
import android.util.Log;

import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioFrameCallbackMethod;
import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.handler.IExternalVideoEncoderEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.mediaio.ILocalEncodedVideoFrameObserver;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.IVideoSink;
import com.ss.bytertc.engine.video.RemoteVideoSinkConfig;
import com.ss.bytertc.engine.video.VideoCaptureConfig;
import com.ss.bytertc.engine.video.VideoFrame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RTCVideo {
    private static final String TAG = "ByteRTC";
    private static final int STATS_INTERVAL_MS = 2000;

    /** The parameters given to createRTCVideoMulti. */
    public final JSONObject parameters;

    private final IRTCVideoEventHandler mHandler;
    private final ScheduledExecutorService mExecutor;
    final List<RTCRoom> mRooms = new CopyOnWriteArrayList<>();
    private volatile boolean mDestroyed = false;

    private volatile ILocalEncodedVideoFrameObserver mEncodedObserver;

    // The current stats window, guarded by mWindowLock.
    private final Object mWindowLock = new Object();
    private long mWindowStart = System.nanoTime();
    private int mFrames, mWidth, mHeight;
    private long mVideoBytes, mAudioBytes;
    private int mSampleRate, mChannels;

    private RTCVideo(IRTCVideoEventHandler handler, JSONObject parameters) {
        mHandler = handler;
        this.parameters = parameters;
        mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ByteRTC-callback");
            t.setDaemon(true);
            return t;
        });
        mExecutor.scheduleAtFixedRate(this::reportStats, STATS_INTERVAL_MS, STATS_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * appId is only logged and eglContext is never used, so no connection is made; in the SDK the
     * appId identifies the application to the RTC service and eglContext is shared with its GL
     * work.
     */
    public static RTCVideo createRTCVideoMulti(Context context, String appId, IRTCVideoEventHandler handler,
                                               Object eglContext, JSONObject parameters) {
        if (context == null) {
            return null;
        }
        Log.i(TAG, "createRTCVideoMulti appId:" + appId + " parameters:" + parameters);
        return new RTCVideo(handler, parameters);
    }

    /** Leaves every room the engine joined (the others are told) and stops its thread. */
    public static void destroyRTCVideoMulti(RTCVideo video) {
        if (video == null || video.mDestroyed) {
            return;
        }
        for (RTCRoom room : video.mRooms) {
            room.leaveRoom();
        }
        video.mDestroyed = true;
        video.mExecutor.shutdown();
    }

    /**
     * A fixed string here, whereas the SDK returns its own version.
     */
    public static String getSDKVersion() {
        return "in-process-stand-in";
    }

    public static int setDeviceId(String deviceId) {
        return 0;
    }

    public RTCRoom createRTCRoom(String roomId) {
        if (mDestroyed || roomId == null) {
            return null;
        }
        RTCRoom room = new RTCRoom(this, roomId);
        mRooms.add(room);
        return room;
    }

    public int setBusinessId(String businessId) {
        return 0;
    }

    /**
     * This setter, setBusinessId above and the ones below down to
     * setExternalVideoEncoderEventHandler (except registerLocalEncodedVideoFrameObserver) take
     * their argument, drop it and return 0; the SDK applies these settings to capture, encoding
     * and sending.
     */
    public int setVideoEncoderConfig(VideoEncoderConfig config) {
        return 0;
    }

    public int setVideoSourceType(StreamIndex index, VideoSourceType type) {
        return 0;
    }

    public int setAudioSourceType(AudioSourceType type) {
        return 0;
    }

    public int setVideoCaptureConfig(VideoCaptureConfig config) {
        return 0;
    }

    public int setExternalVideoEncoderEventHandler(IExternalVideoEncoderEventHandler handler) {
        return 0;
    }

    public int registerLocalEncodedVideoFrameObserver(ILocalEncodedVideoFrameObserver observer) {
        mEncodedObserver = observer;
        return 0;
    }

    /**
     * The observer is dropped, so it never gets audio frames, unlike the SDK, which calls it with
     * audio once enableAudioFrameCallback is set.
     */
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        return 0;
    }

    /** No remote media flows through the stand-in, so there are no frames to hand back. */
    public int enableAudioFrameCallback(AudioFrameCallbackMethod method, AudioFormat format) {
        return 0;
    }

    /** No remote media flows through the stand-in, so the sink never gets a frame. */
    public int setRemoteVideoSink(RemoteStreamKey streamKey, IVideoSink videoSink, RemoteVideoSinkConfig config) {
        return 0;
    }

    /** No remote audio flows through the stand-in: the frame is filled with silence. */
    public int pullExternalAudioFrame(AudioFrame frame) {
        if (mDestroyed || frame == null || frame.buffer == null) {
            return -1;
        }
        Arrays.fill(frame.buffer, (byte) 0);
        return 0;
    }

    /** A raw frame counts as its I420 size (width * height * 3 / 2 bytes). */
    public int pushExternalVideoFrame(VideoFrame frame) {
        if (mDestroyed || frame == null) {
            return -1;
        }
        // No frame is encoded or sent: its size only feeds the stats window and the first-frame
        // callbacks, and its release callback runs before this returns, while the SDK encodes the
        // frame and sends it to the joined rooms.
        onVideoPushed(frame.width, frame.height, (long) frame.width * frame.height * 3 / 2);
        frame.release();
        return 0;
    }

    public int pushExternalEncodedVideoFrame(StreamIndex index, int videoIndex, RTCEncodedVideoFrame frame) {
        if (mDestroyed || frame == null || frame.buffer == null) {
            return -1;
        }
        onVideoPushed(frame.width, frame.height, frame.buffer.remaining());
        ILocalEncodedVideoFrameObserver observer = mEncodedObserver;
        if (observer != null) {
            observer.onLocalEncodedVideoFrame(index, frame);
        }
        return 0;
    }

    /** Counts 16-bit samples: samples * channels * 2 bytes. */
    public int pushExternalAudioFrame(AudioFrame frame) {
        if (mDestroyed || frame == null || frame.buffer == null) {
            return -1;
        }
        int channels = Math.max(1, frame.channel.value());
        long bytes = (long) frame.samples * channels * 2;
        synchronized (mWindowLock) {
            if (countSent(bytes, false)) {
                mAudioBytes += bytes;
                mSampleRate = frame.sampleRate.value();
                mChannels = channels;
            }
        }
        return 0;
    }

    private void onVideoPushed(int width, int height, long bytes) {
        synchronized (mWindowLock) {
            if (countSent(bytes, true)) {
                mFrames++;
                mVideoBytes += bytes;
                mWidth = width;
                mHeight = height;
            }
        }
    }

    /** Adds the bytes to each joined room; the first frame of a kind in a room is reported sent. False when no room is joined. */
    private boolean countSent(long bytes, boolean video) {
        boolean joined = false;
        for (RTCRoom room : mRooms) {
            if (!room.mJoined) {
                continue;
            }
            joined = true;
            room.mTxBytes += bytes;
            if (video ? room.mVideoSent : room.mAudioSent) {
                continue;
            }
            if (video) {
                room.mVideoSent = true;
            } else {
                room.mAudioSent = true;
            }
            RtcUser user = new RtcUser(room.mUser.getUid());
            FirstFrameSendState sent = FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT;
            post(() -> {
                if (mHandler != null && video) {
                    mHandler.onVideoFrameSendStateChanged(room.mRoomId, user, sent);
                } else if (mHandler != null) {
                    mHandler.onAudioFrameSendStateChanged(room.mRoomId, user, sent);
                }
            });
        }
        return joined;
    }

    /** Every STATS_INTERVAL_MS: turns the window into stats for each joined room, then starts a new window. */
    private void reportStats() {
        LocalAudioStats audio = new LocalAudioStats();
        LocalVideoStats video = new LocalVideoStats();
        synchronized (mWindowLock) {
            long now = System.nanoTime();
            int ms = (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(now - mWindowStart));
            video.statsInterval = audio.statsInterval = ms;
            // Rates come only from the bytes and frames counted since the last window; rtt, loss
            // rates, codecType and isPSNROn stay at their defaults, while the SDK measures them
            // from the network and the encoder.
            video.inputFrameRate = video.sentFrameRate = video.encoderOutputFrameRate = mFrames * 1000 / ms;
            video.sentKBitrate = mVideoBytes * 8f / ms;
            video.encodedBitrate = (int) video.sentKBitrate;
            video.encodedFrameCount = mFrames;
            video.encodedFrameWidth = mWidth;
            video.encodedFrameHeight = mHeight;
            audio.sendKBitrate = mAudioBytes * 8f / ms;
            audio.recordSampleRate = audio.sentSampleRate = mSampleRate;
            audio.numChannels = mChannels;
            mWindowStart = now;
            mFrames = 0;
            mVideoBytes = mAudioBytes = 0;
        }
        LocalStreamStats stats = new LocalStreamStats(audio, video);
        for (RTCRoom room : mRooms) {
            if (room.mJoined) {
                room.emit(h -> h.onLocalStreamStats(stats));
            }
        }
    }

    /** Runs a callback on the engine's thread; a throwing callback is logged. */
    void post(Runnable callback) {
        if (mDestroyed) {
            return;
        }
        try {
            mExecutor.execute(() -> {
                try {
                    callback.run();
                } catch (Throwable t) {
                    Log.e(TAG, "callback failed", t);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "engine destroyed, callback dropped");
        }
    }
}
