/*
 * Contract for a screen capture back end that is set up with a context, a frame listener and a
 * device, then started, stopped, resized and destroyed.
 */
package com.volcengine.cloudgame.videocapture;

import android.content.Context;

import com.volcengine.cloudgame.cgengine.FrameAvailableListener;
import com.volcengine.cloudgame.cgengine.HWDeviceContext;
import com.volcengine.cloudgame.utils.Device;

public interface FrameCapture {
    boolean init(Context context, FrameAvailableListener listener, Device device);
    void start();
    void getHwContext(HWDeviceContext deviceCtx);
    void stop();
    void changeOversize(int width, int height, int mode);
    void destory();
}
