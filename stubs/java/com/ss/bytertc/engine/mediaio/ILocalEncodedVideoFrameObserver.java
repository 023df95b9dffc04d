// Stand-in for the RTC SDK (com.ss.bytertc): receives the local encoded frames.
package com.ss.bytertc.engine.mediaio;

import com.ss.bytertc.engine.data.StreamIndex;

public interface ILocalEncodedVideoFrameObserver {
    void onLocalEncodedVideoFrame(StreamIndex streamIndex, RTCEncodedVideoFrame encodedVideoFrame);
}
