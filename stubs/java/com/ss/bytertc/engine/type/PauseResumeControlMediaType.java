// Stand-in for the RTC SDK (com.ss.bytertc): media kind of pause and resume.
package com.ss.bytertc.engine.type;

public enum PauseResumeControlMediaType {
    AUDIO,
    VIDEO
}
