/*
 * Holds the room, credentials and encoding limits read from a byteParam, with a toString that is
 * fit for logs.
 */
package app.stream.util;

/**
 * The stream parameters carried by a byteParam: the room, its key and token, the user the engine
 * joins as, the bitrate and frame rate limits and the picture rotation.
 */
public class StreamParams {
    public String roomId;
    public String channelKey;
    public String token;
    public String userId;
    public int maxBitrate;
    /**
     * Starts at 30, while the other numbers start at 0.
     */
    public int frameRate = 30;
    public int rotation;

    @Override
    public String toString() {
        // toString masks a non-null token as *** but prints the channel key as it is.
        return "StreamParams{roomId=" + roomId + ", channelKey=" + channelKey
                + ", token=" + (token == null ? "null" : "***") + ", userId=" + userId
                + ", maxBitrate=" + maxBitrate + ", frameRate=" + frameRate + ", rotation=" + rotation + "}";
    }
}
