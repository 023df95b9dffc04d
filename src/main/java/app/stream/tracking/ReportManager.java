/*
 * Writes analytics events to the log as JSON lines through one shared instance. init stores a copy
 * of the common params. Each later report starts from them and adds the event and params keys.
 */
package app.stream.tracking;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports events as one JSON line each in the log: the event, the common params given to init
 * and the event's params.
 */
public class ReportManager {
    private static final String TAG = "ByteStreamingSDK";
    private static final ReportManager sInstance = new ReportManager();

    /**
     * Empty until init, so reports made before init carry only event and params.
     */
    private Map<String, String> commonParams = new HashMap<>();

    public static ReportManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context, Map<String, String> commonParams, ReportConfig config) {
        // Copying means later changes to the caller's map do not change reports.
        this.commonParams = new HashMap<>(commonParams);
    }

    public synchronized void report(String event, JSONObject params) {
        try {
            // Common params go in first, so a common key named event or params is overwritten.
            JSONObject line = new JSONObject(commonParams);
            line.put("event", event);
            line.put("params", params);
            Log.i(TAG, "report " + line);
        } catch (JSONException e) {
            Log.e(TAG, "report " + event + " failed: " + e);
        }
    }
}
