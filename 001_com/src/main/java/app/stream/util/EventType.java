package app.stream.util;

/**
 * The kind of a player input message, named by its op_type.
 */
public final class EventType {
    public final int opType;

    private EventType(int opType) {
        this.opType = opType;
    }

    public static EventType fromOpType(int opType) {
        return new EventType(opType);
    }

    @Override
    public String toString() {
        return "op_" + opType;
    }
}
