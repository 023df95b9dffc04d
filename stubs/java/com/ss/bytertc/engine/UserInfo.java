// Stand-in for the RTC SDK (com.ss.bytertc): a user of a room.
package com.ss.bytertc.engine;

public class UserInfo {
    private final String mUid;
    private final String mExtraInfo;

    public UserInfo(String uid, String extraInfo) {
        mUid = uid;
        mExtraInfo = extraInfo;
    }

    public String getUid() {
        return mUid;
    }

    @Override
    public String toString() {
        return "UserInfo{uid=" + mUid + ", extraInfo=" + mExtraInfo + "}";
    }
}
