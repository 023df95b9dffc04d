/*
 * Wraps an SDKMonitor instance to send common log events tagged with a numeric device id. The
 * constructor captures the application context and an optional digits-only id. init registers the
 * config and report URLs, starts the monitor and sets a lock-guarded flag; monitorCommonLog checks
 * that flag before sending, and deInit clears it. getSladarDid picks the device id (configured,
 * else persisted in SharedPreferences, else newly generated) and stores it in a field that
 * monitorCommonLog attaches to each event, so it should run before logging or events carry an
 * empty id.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.cloudgame.realx.base.ContextUtils;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMSDKMonitor {

    public static final String TAG="LMSDKMonitor";
    private static final String SDK_MONITOR_AID = "YOUR_SDK_MONITOR_AID";

    private final String PREFERENCE_FILE_NAME = "llamaSDK";
    public static final String PREFERENCE_DID = "device_id";

    /**
     * Set only by init; monitorCommonLog dereferences it only after seeing isInit as true.
     */
    private SDKMonitor sdkMonitor = null;
    private final String configUrl = "https://monitor-host.example/monitor/appmonitor/v2/settings";
    private final String reportUrl = "https://monitor-host.example/monitor/collect/";

    private Context mContext;

    private final Object initLock = new Object();
    /**
     * Guarded by initLock; true between a completed init and deInit.
     */
    private boolean isInit = false;
    private String mConfigDeviceId = "";

    /**
     * Empty until getSladarDid runs; it is added to each logged event as sdk_monitor_did.
     */
    private String sdkMonitorDeviceId = "";

    public LMSDKMonitor(String configDid){
        mContext = ContextUtils.getApplicationContext();
        // Accepts only non-empty all-digit ids: "12345" is kept, while "12a" is rejected and
        // leaves mConfigDeviceId empty, so getSladarDid falls back to a stored or generated id.
        if (!configDid.isEmpty() && configDid.matches("\\d+")) {
            mConfigDeviceId = configDid;
        } else {
            Log.w(TAG, "LMSDKMonitor: configDeviceId is not all number: " + configDid);
        }

        Log.i(TAG, "mConfigDeviceId: " + mConfigDeviceId);
    }

    /**
     * sdk monitor init
     */
    public void init(@NonNull final Map<String, String> initParams) {
        Log.i(TAG, "init initParams: " + initParams);

        // Without a context the monitor is never started and isInit stays false, so later logs are
        // dropped.
        if (mContext == null) {
            Log.e(TAG, "context is null");
            return;
        }
        // get list of monitor url
        List<String> configUrlList = Arrays.asList(configUrl);
        List<String> reportUrlList = Arrays.asList(reportUrl);

        // convert to json
        JSONObject jObj = new JSONObject(initParams);

        SDKMonitorUtils.setConfigUrl(SDK_MONITOR_AID, configUrlList);
        SDKMonitorUtils.setDefaultReportUrl(SDK_MONITOR_AID, reportUrlList);

        // The extend-params callback supplies no session id and no extra common parameters.
        SDKMonitorUtils.initMonitor(mContext.getApplicationContext(), SDK_MONITOR_AID, jObj, new SDKMonitor.IGetExtendParams() {
            @Override
            public String getSessionId() {
               return null;
            }

            @Override
            public Map<String, String> getCommonParams() {
                return new ArrayMap<>();
            }
        });

        sdkMonitor =  SDKMonitorUtils.getInstance(SDK_MONITOR_AID);
        // The flag is set after sdkMonitor is assigned, and the lock makes that assignment visible
        // to threads that then read isInit as true.
        synchronized (initLock) {
            isInit = true;
        }
    }

    public void monitorCommonLog(String logType, String extra) {
        JSONObject jsonData = null;
        try {
            // Invalid JSON in extra surfaces as a RuntimeException, thrown even before the init
            // check.
            jsonData = new JSONObject(extra);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        synchronized (initLock) {
            // Before init or after deInit, events are silently discarded.
            if (!isInit) {
                return;
            }
        }

        try {
            jsonData.put("sdk_monitor_did", sdkMonitorDeviceId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        sdkMonitor.monitorCommonLog(logType, jsonData);
    }

    public void deInit() {
        // Only stops logging; the underlying monitor is not shut down.
        synchronized (initLock) {
            isInit = false;
        }
    }

    /**
     * get unique deviceId for sdkMonitor
     * sdkMonitor need number format string
     * and it will store to SharedPreferences
     * @return unique deviceId
     */
    public String getSladarDid(){
        String did;
        // Precedence: the configured id, then the id persisted in SharedPreferences, then a new
        // random id that is saved for later runs.
        if (!TextUtils.isEmpty(mConfigDeviceId)) {
            sdkMonitorDeviceId = mConfigDeviceId;
            return mConfigDeviceId;
        }

        if (mContext == null) {
            Log.e(TAG, "context is null");
            return "";
        }

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        did = sharedPreferences.getString(PREFERENCE_DID, "");
        if (TextUtils.isEmpty(did)){
            did = generateRandomDid();
            // apply writes asynchronously; the id is returned and cached in memory at once.
            sharedPreferences.edit().putString(PREFERENCE_DID, did).apply();
        }

        sdkMonitorDeviceId = did;
        Log.i(TAG, "getSladarDid: " + sdkMonitorDeviceId);
        return did;
    }

    /**
     * generate random did
     * @return random did
     */
    private String generateRandomDid() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // The first digit is 1–9, so the 16-digit id never starts with zero: for example, 7
        // followed by fifteen digits from 0 to 9.
        sb.append(1 + random.nextInt(9));
        for (int i = 1; i < 16; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
