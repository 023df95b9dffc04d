// Stand-in for the RTC SDK (com.ss.bytertc): engine-wide events; every method is a no-op to override.
package com.ss.bytertc.engine.handler;

import android.util.Log;

import com.ss.bytertc.engine.SysStats;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.utils.LogUtil;

public abstract class IRTCVideoEventHandler {
    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onSysStats(SysStats stats) {
    }

    public void onNetworkTypeChanged(int type) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onLoggerMessage(LogUtil.LogLevel level, String msg, Throwable throwable) {
        Log.i("ByteRTC", level + " " + msg, throwable);
    }

    public void onFirstLocalVideoFrameCaptured(StreamIndex streamIndex, VideoFrameInfo frameInfo) {
    }

    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey remoteStreamKey, VideoFrameInfo frameInfo) {
    }

    public void onAudioFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
    }

    public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
    }
}
