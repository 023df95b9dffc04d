// Stand-in for the RTC SDK (com.ss.bytertc): frame info of the first-frame callbacks.
package com.ss.bytertc.engine.data;

public class VideoFrameInfo {
}
