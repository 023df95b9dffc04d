// Stand-in for the maker's SDK monitor (com.bytedance.framwork.core.sdkmonitor): one monitor per
// AID that writes each common-log entry to the log.
package com.bytedance.framwork.core.sdkmonitor;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class SDKMonitor {
    private static final String TAG = "SDKMonitor";

    public interface IGetExtendParams {
        String getSessionId();

        Map<String, String> getCommonParams();
    }

    private final String mAid;
    private final JSONObject mHeader;
    private final IGetExtendParams mExtendParams;

    SDKMonitor(String aid, JSONObject header, IGetExtendParams extendParams) {
        mAid = aid;
        mHeader = header;
        mExtendParams = extendParams;
    }

    /**
     * In this stub each entry is only written to Logcat; the SDK monitor uploads its entries
     * instead of just logging them.
     */
    public void monitorCommonLog(String logType, JSONObject logExtr) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("aid", mAid);
            entry.put("log_type", logType);
            entry.put("header", mHeader);
            entry.put("session_id", mExtendParams == null ? null : mExtendParams.getSessionId());
            entry.put("common", mExtendParams == null ? null : new JSONObject(mExtendParams.getCommonParams()));
            entry.put("data", logExtr);
        } catch (JSONException e) {
            Log.e(TAG, "monitorCommonLog " + e);
            return;
        }
        Log.i(TAG, entry.toString());
    }
}
