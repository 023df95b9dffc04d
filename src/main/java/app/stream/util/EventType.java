/*
 * Tags player input events by kind. Every op_type yields an instance with no fields.
 */
package app.stream.util;

/**
 * The kind of a player input message, made from its op_type; QualityMonitor counts every kind alike.
 */
public final class EventType {
    private EventType() {
    }

    public static EventType fromOpType(int opType) {
        // opType is not used, and each call returns a new instance.
        return new EventType();
    }
}
