/*
 * Sends SDK lifecycle and stream events as monitoring reports. Each public method fixes one event
 * name and the keys of its fields, so those spellings live in one place. The private report turns
 * alternating arguments into the params object. Reports pass through the single ReportManager
 * instance, which adds the common params set at its init.
 */
package com.volcengine.cloudgame.log;

import app.stream.tracking.ReportManager;

import com.volcengine.cloudgame.cgengine.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's monitoring reports. Each builds a JSON object of its arguments and hands it to
 * ReportManager under its event name.
 */
public class MonitorHelper {
    private static final String TAG = "MonitorHelper";

    /**
     * keyValues are pairs: a key, then its value.
     */
    private static void report(String event, Object... keyValues) {
        JSONObject params = new JSONObject();
        try {
            // The condition i + 1 < length skips a trailing key that has no value, so an odd count
            // drops the last argument instead of failing.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // Keys must be Strings or the cast throws. JSONObject.put with a null value
                // removes the key, so null fields are left out of params.
                params.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // A failed put stops the loop, but the pairs added so far are still reported.
            Logger.e(TAG, "report " + event + " " + e);
        }
        ReportManager.getInstance().report(event, params);
    }

    public static void reportEngineCreate(String podInfo, String rtcVersion, String sdkVersion, String podId,
                                          int videoCaptureType, long startTime) {
        report("engine_create", "pod_info", podInfo, "rtc_version", rtcVersion, "sdk_version", sdkVersion,
                "pod_id", podId, "video_capture_type", videoCaptureType, "start_time", startTime);
    }

    public static void reportEngineDestroy() {
        // Reported with an empty params object.
        report("engine_destroy");
    }

    public static void reportScreenSize(int width, int height, String from) {
        report("screen_size", "width", width, "height", height, "from", from);
    }

    public static void reportStreamStart(String roomId, String channelKey, String userId, String callingId,
                                         String callerUserId, String gameId, String params, String ports, String qp) {
        // Nine string fields, and any null among them is omitted from params.
        report("stream_start", "room_id", roomId, "channel_key", channelKey, "user_id", userId,
                "calling_id", callingId, "caller_user_id", callerUserId, "game_id", gameId, "params", params,
                "ports", ports, "qp", qp);
    }

    public static void reportGameExit(String reason) {
        report("game_exit", "reason", reason);
    }

    public static void reportSdkError(String type, String msg) {
        report("sdk_error", "type", type, "msg", msg);
    }

    public static void reportFatalError(String type, String msg) {
        report("fatal_error", "type", type, "msg", msg);
    }

    public static void reportStreamEngineError(int error) {
        // Reports the engine's integer error code unchanged.
        report("stream_engine_error", "error", error);
    }

    public static void reportStreamPodJoined(int elapsed) {
        report("stream_pod_joined", "elapsed", elapsed);
    }

    public static void reportStreamPodJoinFailed(int state) {
        // state carries the failed join's result code.
        report("stream_pod_join_failed", "state", state);
    }

    public static void reportStreamClientUserJoined(String uid) {
        report("stream_client_user_joined", "uid", uid);
    }

    public static void reportStreamClientUserLeave(String uid, int reason) {
        report("stream_client_user_leave", "uid", uid, "reason", reason);
    }

    public static void reportStreamFirstVideoFrameSuccess(String uid) {
        report("stream_first_video_frame_success", "uid", uid);
    }

    public static void reportStreamFirstAudioFrameSuccess(String uid) {
        report("stream_first_audio_frame_success", "uid", uid);
    }
}
