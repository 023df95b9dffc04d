/*
 * Carries a frame-marking request: how many frames, and the id to stamp on them.
 */
package app.stream.util;

/**
 * A player's request to mark the next frames: each of them carries check_id and its index.
 */
public class FrameCheck {
    public int frames;
    public String checkId;
}
