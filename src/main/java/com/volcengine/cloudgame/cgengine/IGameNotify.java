package com.volcengine.cloudgame.cgengine;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Callback side returned by startGameStreaming. After gameExit no further data can be sent and
 * resources must be released. videoUpdate(ByteBuffer) needs an Android direct buffer.
 */
public interface IGameNotify {
    /**
     * @brief 使用 ByteBuffer 获取输出视频数据
     *
     * @waring 在 android 系统上需要使用 Android 上分配的 DirectBuffer，不能是普通的 Buffer
     *           setOutputVideoUseBuffer 设置为true时回调
     */
    void videoUpdate(ByteBuffer data);

    /**
     * @brief 输出视频数据，Java端暂不需要实现
     *
     * @waring 在 android 系统上需要使用 Android Api >= 19 以上版本才可使用，之前版本无 Image 支持
     *           依赖 setVideoCaptureType 设置为 eCaptureType_Image 的图像回调
     */
    void videoUpdate(Image data);

    /**
     * @brief 输出音频数据
     *
     * @param data 音频数据
     * @param size 音频数据长度
     */
    void audioUpdate(ByteBuffer data, int size);


    /**
     * @brief 发送用户订阅消息
     *
     * @param key  消息key
     * @param data 消息 Value
     */
    void sendUserMessage(String key, String data);

    /**
     * @brief 通知收到频道订阅
     *
     * @param key 订阅 key
     */
    void sendMsgChannel(String key);

    /**
     * @brief 游戏退出通知，收到退出通知后，无法再发送任何数据，需要释放资源
     *
     *
     * @param reason 退出原因
     */
    void gameExit(ExitReason reason);

}
