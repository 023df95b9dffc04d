package com.volcengine.cloudgame.cgengine;

/**
 * Events the engine gives the host app about its players and its stream.
 */
public interface IEngineEventHandle {
    void onPlayerJoin(String userId);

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
     * @param isVideo true for the first video frame, false for the first audio frame
     */
    void onFirstFrameSended(boolean isVideo);

    void onStreamStats(StreamStats stats);
}
