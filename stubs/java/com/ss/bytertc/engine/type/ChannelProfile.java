// Stand-in for the RTC SDK (com.ss.bytertc): room profile.
package com.ss.bytertc.engine.type;

public enum ChannelProfile {
    CHANNEL_PROFILE_CLOUD_GAME
}
