/*
 * Names which media a stream carries, and converts the RTC SDK's integer codes back into the enum.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * A published media stream, with the RTC SDK's values (audio 1, video 2, both 3).
 */
public enum GameMediaStreamType {
    GAME_MEDIA_STREAM_TYPE_AUDIO(1),
    GAME_MEDIA_STREAM_TYPE_VIDEO(2),
    GAME_MEDIA_STREAM_TYPE_BOTH(3);

    private final int mValue;

    GameMediaStreamType(int value) {
        mValue = value;
    }

    /**
     * Returns null for a value that is none of the three.
     */
    public static GameMediaStreamType valueOf(int value) {
        // This int overload sits beside the built-in valueOf(String). For example, 2 returns
        // VIDEO, while 0 or 4 fall through.
        for (GameMediaStreamType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return null;
    }
}
