// Stand-in for the RTC SDK (com.ss.bytertc): first frame send state.
package com.ss.bytertc.engine.type;

public enum FirstFrameSendState {
    FIRST_FRAME_SEND_STATE_SENT(1);

    private final int mValue;

    FirstFrameSendState(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
