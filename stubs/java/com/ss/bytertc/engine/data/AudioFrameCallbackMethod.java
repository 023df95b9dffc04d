// Stand-in for the RTC SDK (com.ss.bytertc): which audio the frame callback gives (no caller names one).
package com.ss.bytertc.engine.data;

public enum AudioFrameCallbackMethod {
}
