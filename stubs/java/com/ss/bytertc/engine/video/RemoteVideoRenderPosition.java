// Stand-in for the RTC SDK (com.ss.bytertc): where a remote sink takes its frames.
package com.ss.bytertc.engine.video;

public enum RemoteVideoRenderPosition {
    AFTER_DECODER
}
