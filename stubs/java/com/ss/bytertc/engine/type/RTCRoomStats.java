// Stand-in for the RTC SDK (com.ss.bytertc): stats of a stay in a room, given on leaving.
package com.ss.bytertc.engine.type;

public class RTCRoomStats {
    public final int totalDuration;
    public final long txBytes;
    public final int userCount;

    public RTCRoomStats(int totalDuration, long txBytes, int userCount) {
        this.totalDuration = totalDuration;
        this.txBytes = txBytes;
        this.userCount = userCount;
    }

    @Override
    public String toString() {
        return "RTCRoomStats{totalDuration=" + totalDuration + "s, txBytes=" + txBytes + ", userCount=" + userCount + "}";
    }
}
