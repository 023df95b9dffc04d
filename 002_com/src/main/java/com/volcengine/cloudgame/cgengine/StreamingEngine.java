package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import java.util.Vector;

public abstract class StreamingEngine {
    /**
     * Zero means success and every error code is negative.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_INVALID_PARAMS = -1;
    public static final int RESULT_ERROR_NOT_EXIST = -2;
    public static final int RESULT_ERROR_TRANS_FAILED = -3;
    public static final int RESULT_ERROR_TIME_OUT = -4;

    private static StreamingEngineImpl engine = null;
    private static final String TAG = "StreamingEngine";
    /**
     * Returns null when context or podInfo is null. Otherwise there is only one engine: once it
     * exists, later calls return it and ignore all new arguments. The start time is taken here.
     */
    public static synchronized StreamingEngine create(Context context, PodInfo podInfo, IEngineEventHandle eventHandle, String streamingProfile,
                                                      VideoCaptureType videoCaptureType, AudioCaptureType audioCaptureType) {
        long time = System.currentTimeMillis();
        if(context != null && podInfo != null) {
            //singleton
            if(engine == null) {
                engine = new StreamingEngineImpl(context, podInfo, eventHandle, streamingProfile, videoCaptureType, audioCaptureType, time);
            }
            return engine;
        } else {
            return null;
        }
    }

    /**
     * Same as the other create, but the caller supplies the start time. The time is ignored if an
     * engine already exists.
     */
    public static synchronized StreamingEngine create(Context context, PodInfo podInfo,
                                                      IEngineEventHandle eventHandle, String streamingProfile,
                                                      VideoCaptureType videoCaptureType, AudioCaptureType audioCaptureType,
                                                      long time) {
        if(context != null && podInfo != null) {
            //singleton
            if(engine == null) {
                engine = new StreamingEngineImpl(context, podInfo, eventHandle, streamingProfile, videoCaptureType, audioCaptureType, time);
            }
            return engine;
        } else {
            return null;
        }
    }
    /**
     * Does nothing when no engine exists. Clearing the reference lets the next create build a
     * fresh engine with new arguments.
     */
    public static synchronized void destroy() {
        if(engine != null) {
            engine.destroyEngine();
            engine = null;
            System.gc();
        }
    }

    /**
     * This is a literal and is not read from BuildConfig. It currently equals
     * BuildConfig.VERSION_NAME, so change both together.
     */
    public static String version() {
        return "1.1.3.4372";
    }

    public abstract IGameNotify startGameStreaming(String session, String deviceId, String clientId);
    public abstract IGameNotify startGameStreaming(String session, String deviceId, String clientId, String userId);
    public abstract IGameNotify startGameStreaming(String host0, String port0, String host1, String port1, String session, String clientId);
    public abstract void setAudioParams(int sampleRate, int channels, int bitPerSample);
    public abstract void setIceConnectPort(int port, int protocol);
    public abstract void setIceConnectInfos(Vector<ICEInfo> ices);
    public abstract void setP2SConnect(String host, int port, int connectType);
    public abstract void setUserDataResultHandler(IUserDataResultHandle handle, long packetNumBoundary);
    public abstract void muteLocalStream(boolean mute);
    public abstract int dataDownload(String deviceId, String downloadPath, int timeoutMS, int mediaType);
    public abstract void dataDownloadStop(int taskId);
    public abstract int dataUpload(String deviceId, String uploadPath);
}
