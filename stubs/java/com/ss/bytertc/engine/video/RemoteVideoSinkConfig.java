// Stand-in for the RTC SDK (com.ss.bytertc): remote sink settings.
package com.ss.bytertc.engine.video;

public class RemoteVideoSinkConfig {
    public RemoteVideoRenderPosition position;
    public int pixelFormat;
}
