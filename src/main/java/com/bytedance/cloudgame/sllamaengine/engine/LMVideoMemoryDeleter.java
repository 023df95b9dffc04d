package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Release video memory
 */
public interface LMVideoMemoryDeleter {

    /**
     * Release video memory
     */
    void release();
}
