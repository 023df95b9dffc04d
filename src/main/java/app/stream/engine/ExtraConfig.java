/*
 * Holds the options parsed from the create call's extra JSON, which default to off.
 */
package app.stream.engine;

/**
 * Options from the create call's extra JSON: support_pb sends messages as protobuf binary.
 */
public class ExtraConfig {
    public boolean supportPb = false;

    @Override
    public String toString() {
        return "ExtraConfig{supportPb=" + supportPb + "}";
    }
}
