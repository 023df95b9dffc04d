/*
 * Creates a streaming engine for a given engine type and reports version strings.
 */
package com.android.streamingengine.StreamManager;

public interface IStreamingLlamaEngineCreator {
    public IStreamingEngine createEngine(EngineFactory.EngineType type);

    public String getLlamaVersion();

    public String getLlamaEngineVersionByPluginVersion(String version);
}
