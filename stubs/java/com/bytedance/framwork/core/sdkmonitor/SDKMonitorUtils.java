// Stand-in for the maker's SDK monitor (com.bytedance.framwork.core.sdkmonitor): the per-AID
// registry of monitors and of their config and report URLs.
package com.bytedance.framwork.core.sdkmonitor;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDKMonitorUtils {
    private static final String TAG = "SDKMonitorUtils";
    private static final Map<String, List<String>> sConfigUrls = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> sReportUrls = new ConcurrentHashMap<>();
    private static final Map<String, SDKMonitor> sMonitors = new ConcurrentHashMap<>();

    public static void setConfigUrl(String aid, List<String> urls) {
        sConfigUrls.put(aid, urls);
    }

    public static void setDefaultReportUrl(String aid, List<String> urls) {
        sReportUrls.put(aid, urls);
    }

    /**
     * This stub ignores context, and the URLs saved by setConfigUrl and setDefaultReportUrl are
     * only logged here; the SDK uses them to fetch config and upload reports.
     */
    public static void initMonitor(Context context, String aid, JSONObject header, SDKMonitor.IGetExtendParams params) {
        sMonitors.put(aid, new SDKMonitor(aid, header, params));
        Log.i(TAG, "initMonitor aid " + aid + " config " + sConfigUrls.get(aid) + " report " + sReportUrls.get(aid));
    }

    public static SDKMonitor getInstance(String aid) {
        return sMonitors.get(aid);
    }
}
