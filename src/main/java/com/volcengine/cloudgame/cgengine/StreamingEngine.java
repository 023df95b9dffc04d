package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import app.stream.engine.CloudGameEngine;

import com.android.streamingengine.StreamManager.ICEInfo;

import java.util.Map;
import java.util.Vector;

/**
 * 云游戏引擎，作为功能抽象类，通过 create 创建引擎，开始游戏推流，destroy 释放资源
 * 支持设置音视频采集，渲染模块回调，用户发送数据等功能
 *
 */

public abstract class StreamingEngine {
    public static final String TAG = "StreamingEngine";

    /**
     * Single shared instance. create fills it once and destroy clears it, so a later create builds
     * a fresh engine.
     */
    public static CloudGameEngine mI;

    /**
     * Error codes are negative and success is zero, so callers check results against RESULT_OK.
     */
    public static final int RESULT_ERROR_INVALID_PARAMS          = -1;
    public static final int RESULT_ERROR_NOT_EXIST               = -2;
    public static final int RESULT_ERROR_TRANS_FAILED            = -3;
    public static final int RESULT_ERROR_TIME_OUT                = -4;

    public static final int RESULT_OK                            =  0;

    /**
     * @brief 创建推流引擎，该方法会创建一个引擎的实例，并返回该实例，如果已经创建好实例，重新传相关参数调用create方法，参数更新失效
     *
     * @waring 本方法线程安全
     *
     * @param context 上下文，App 返回的上下文
     * @param podInfo 开始推流介质 id
     * @param audioType 音频采集类型
     * @param videoType 视频采集类型
     * @param callback 引擎回调类
     *
     * @return engine 返回引擎实例
     */
    public static synchronized StreamingEngine create(Context context,
                                                       PodInfo podInfo, IEngineEventHandle callback,
                                                       String extraInfo, VideoCaptureType videoType, AudioCaptureType audioType) {
        // A null context or podInfo returns null and leaves any existing instance untouched.
        // Only the first call builds the engine. Later calls return the same instance and ignore
        // all their arguments.
        return create(context, podInfo, callback, extraInfo, videoType, audioType, System.currentTimeMillis());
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
            if(mI == null) {
                mI = new CloudGameEngine(context, podInfo, eventHandle, streamingProfile, videoCaptureType, audioCaptureType, time);
            }
            return mI;
        } else {
            return null;
        }
    }

    /**
     * @brief 释放推流引擎单实例
     */
    public static synchronized void destroy() {
        if (mI != null) {
            // The engine is released before the reference is cleared. Calling destroy again does
            // nothing.
            mI.destroyEngine();
            mI = null;
            System.gc();
        }
    }


    /**
     * @brief 获取引擎版本号
     *
     * @return version 引擎版本号
     */
    public static String version() {
        // This is a literal and is not read from BuildConfig. It currently equals
        // BuildConfig.VERSION_NAME, so change both together.
        return "1.1.3.4372";
    }

    /**
     * @brief 设置输出分辨率，及输出视频帧率，要求在 startGameStreaming 之前调用才能生效
     *
     * @param width 输出画面宽度, 最小设置为 1， 分辨率宽高需要满足
     *        1. 宽高均为 8 的倍数
     *        2. 宽高乘积 <= 2304 * 1296
     * @param height 输出画面高度
     * @param frameRate 输出帧率，范围 [15, 60]
     *
     * @return true 设置成功， false 设置失败
     */
    public abstract boolean setFrameResolution(int width, int height, int frameRate);

    /**
     * @brief 设置编码器压缩等级
     *
     * @param params 参数选项, 参考宏定义 EncoderOptions 开头定义
     */
    public abstract void setVideoEncodeParams(java.util.Map<String, Object> params);

    /**
     * @brief 停止发送本地流
     *
     * @param mute true：不发送流 / false：发送本地流
     */
    public abstract void muteLocalStream(boolean mute);

    public abstract void setAudioParams(int sampleRate, int channels, int sampleBytes);


    public abstract void setIceConnectPort(int upPort, int downPort);

    public abstract void setP2SConnect(String address, int port, int timeout);

    // 设置SDK响应回调
    public abstract void setUserDataResultHandler(IUserDataResultHandle handle, long timeout);
    public abstract int dataDownload(String fileName, String localPath, int expireTime, int opId);
    public abstract void dataDownloadStop(int opId);
    public abstract int dataUpload(String fileName, String localPath);


    public abstract void setNoActionStopTimeout(long timeout);


    public abstract void setIceConnectInfos(Vector<ICEInfo> ices);

    /**
     * The byteParam start without a caller user id: startGameStreaming(null, gameId, callingId, byteParam).
     */
    public abstract IGameNotify startGameStreaming(String gameId, String callingId, String byteParam);
    public abstract IGameNotify startGameStreaming(String enoInfo, String userId, String userSig, String resolution);
    public abstract IGameNotify startGameStreaming(String region, String envInfo,  String appId,  String groupId,
                                                  String PaaSServer, String PaaSToken);
}
