/*
 * Callback contract from the engine to the host app. It covers players joining, leaving and
 * idling, player input and channel messages, first-frame notices, and periodic stream stats.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * Events the engine gives the host app about its players and its stream.
 */
public interface IEngineEventHandle {
    void onPlayerJoin(String userId);

    /**
     * status carries why the player's session ended.
     */
    void onPlayerClose(String userId, EStreamingStatus status);

    /**
     * An input message (JSON) of the player.
     */
    void onPlayerControl(String userId, String message);

    /**
     * A message-channel body the player sent.
     */
    void onMsgChannel(String userId, String message);

    /**
     * The player did nothing for the idle timeout; onPlayerClose with eStreamUserNoOperation follows.
     */
    void onNoActionTimeout();

    /**
     * @param capture true from the RTC engine's first audio frame sent, false from its first video frame
     */
    void onFirstFrameSended(boolean capture);

    void onStreamStats(StreamStats stats);
}
