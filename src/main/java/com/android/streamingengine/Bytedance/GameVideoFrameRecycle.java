/*
 * Callback contract for handing a finished video frame back for reuse.
 */
package com.android.streamingengine.Bytedance;

public interface GameVideoFrameRecycle {
    void recycle();
}
