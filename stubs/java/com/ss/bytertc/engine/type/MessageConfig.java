// Stand-in for the RTC SDK (com.ss.bytertc): message delivery mode.
package com.ss.bytertc.engine.type;

public enum MessageConfig {
    RELIABLE_ORDERED
}
