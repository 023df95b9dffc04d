/*
 * Builds and parses message-channel payloads, numbering outgoing messages per user. registerUser
 * puts a fresh counter in a shared concurrent map. buildChannelMessage increments it, so a
 * registered user's first message carries seq 1. The parser also accepts event_data given as a
 * JSON string.
 */
package app.stream.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message channel messages (op_type 21) both ways:
 * {"op_type":21,"event_data":{"uid":..,"seq":..,"message":..}}, event_data also as a JSON string.
 * seq counts the messages sent to a user since registerUser.
 */
public class MessageUtil {
    /**
     * The map is keyed by user id. ConcurrentHashMap lets several threads share it, and
     * AtomicInteger keeps concurrent increments from colliding.
     */
    private static final Map<String, AtomicInteger> sSeq = new ConcurrentHashMap<>();

    public static void registerUser(String userId) {
        // This replaces any existing counter, so registering the same user again restarts seq.
        sSeq.put(userId, new AtomicInteger());
    }

    public static String buildChannelMessage(String userId, String message) {
        AtomicInteger seq = sSeq.get(userId);
        try {
            JSONObject data = new JSONObject();
            data.put("uid", userId);
            // An unregistered user gets seq 0 on every message. A registered one gets 1, 2, 3 in
            // send order.
            data.put("seq", seq == null ? 0 : seq.incrementAndGet());
            data.put("message", message);
            return new JSONObject().put("op_type", 21).put("event_data", data).toString();
        } catch (JSONException e) {
            // Callers get null, not an exception, when the JSON cannot be built.
            return null;
        }
    }

    /** The message of an op_type 21 root; a plain string event_data is the message itself. */
    public static String parseChannelMessage(JSONObject root) throws JSONException {
        Object data = root.get("event_data");
        // A string event_data may itself hold JSON. If it does not parse, the raw string is
        // returned as the message.
        if (data instanceof String) {
            try {
                data = new JSONObject((String) data);
            } catch (JSONException e) {
                return (String) data;
            }
        }
        // Throws JSONException when the object has no message key.
        return ((JSONObject) data).getString("message");
    }
}
