// Stand-in for the RTC SDK (com.ss.bytertc): a user named in the send-state callbacks.
package com.ss.bytertc.engine.type;

public class RtcUser {
    public final String userId;

    public RtcUser(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "RtcUser{userId='" + userId + "'}";
    }
}
