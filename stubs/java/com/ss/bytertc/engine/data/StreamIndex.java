// Stand-in for the RTC SDK (com.ss.bytertc): stream index.
package com.ss.bytertc.engine.data;

public enum StreamIndex {
    STREAM_INDEX_MAIN
}
