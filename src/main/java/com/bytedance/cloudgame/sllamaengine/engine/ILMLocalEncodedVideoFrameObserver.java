/*
 * Callback contract for receiving each locally encoded video frame.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import androidx.annotation.NonNull;

/**
 *  本地编码视频流回调接口。
 */
public interface ILMLocalEncodedVideoFrameObserver {
    void onLocalEncodedVideoFrame(@NonNull ILMEncodedVideoFrame videoFrame);
}
