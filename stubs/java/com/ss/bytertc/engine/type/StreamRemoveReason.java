// Stand-in for the RTC SDK (com.ss.bytertc): why a remote stream went away.
package com.ss.bytertc.engine.type;

public enum StreamRemoveReason {
    STREAM_REMOVE_REASON_UNPUBLISH
}
